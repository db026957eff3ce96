/*
 * Draws the menus, dialogs, title bar, gauges and a four-way choice screen of a MIDP game onto a
 * Graphics, and handles the cursor, selection and battle-step bookkeeping tied to those screens.
 * Nearly all state lives in static GameState fields, so the shared menuState array (cursor row,
 * scroll offset, item count, previous row, column index and column count) ties enterMenu,
 * moveCursor, moveCursorTable, drawMenuList and handleSelect together. The drawing methods build
 * on drawPanel, drawColoredBox and drawTriangle, and several of them repaint only while
 * GameState.needRedraw is set. The battle helpers resetBattle, checkBattleResult and advanceTurn
 * share the per-entity stepState, stepDist and dirVec arrays, and resetBattle sets them up before
 * the per-frame check reads them.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenRenderer {
   /**
    * Paints one page of a three-page dialog, but only on frames where needRedraw is set. When dim
    * is true the backdrop image is skipped, so whatever is already on screen shows around the box.
    */
   public static void drawPageDialog(Graphics screen, boolean dim) {
      if(GameState.needRedraw) {
         if(!dim) {
            // Anchor 17 is HCENTER | TOP in MIDP, so the image is centred on x = 120 and hangs
            // from the top edge.
            screen.drawImage(GameState.images[0], 120, 0, 17);
         }

         // A one-pixel frame is made by filling a rectangle and then a second rectangle that is
         // one pixel smaller on each side.
         screen.setColor(0);
         screen.fillRect(22, 138, 196, 145);
         screen.setColor(16777215);
         screen.fillRect(23, 139, 194, 143);
         GameState.iconSprites.draw(screen, 2, 2, 202, 0, 0, 0);
         GameState.iconSprites.draw(screen, 3, 238, 202, 0, 0, 0);
         drawPanel(screen, 25, 105, 190, 24, 12243688, 2965845);
         // Text 116 goes to setMessage rather than being drawn here; the panel drawn just above is
         // the frame for that title.
         String line = GameState.lookupText(GameState.textTable, 116);
         GameState.setMessage(line, 111);
         // Each page owns two consecutive text ids starting at 103, and only the second one is
         // drawn as the body. For pageIndex 1 the base is 103 + 2 = 105 and text 106 is shown.
         int textId = 103 + (GameState.pageIndex << 1);
         GameState.font.setPalette(1);
         line = GameState.font.wrapText(GameState.lookupText(GameState.textTable, textId + 1), 140);
         GameState.font.drawAligned(screen, line, 120, 202, 3);
         // The page counter is one-based against a fixed total of 3, so pageIndex 1 prints "2 /
         // 3".
         line = new StringBuffer().append("").append(GameState.pageIndex + 1).append(" / ").append(3).toString();
         line = GameState.font.wrapText(line, 140);
         GameState.font.drawAligned(screen, line, 120, 262, 3);
      }
   }

   /**
    * Acts on the row under the cursor. The absolute row is the visible cursor row menuState[1]
    * plus the scroll offset menuState[2], so with the cursor on row 1 and one row scrolled away
    * the selection is 2, which this switch ignores.
    */
   public static void handleSelect() {
      int selection = GameState.menuState[1] + GameState.menuState[2];
      switch(selection) {
         case 0:
            // Row 0 toggles the option only while input is not locked. The new value is mirrored
            // into gameData[80] as 1 or 0, and switching it off also clears the selection and
            // leaves at once.
            if(!GameState.inputLocked) {
               GameState.needRedraw = true;
               GameState.optionOn = !GameState.optionOn;
               GameState.gameData[80] = (byte)(GameState.optionOn?1:0);
               if(!GameState.optionOn) {
                  GameState.clearSelection();
                  return;
               }
            }
            break;
         case 1:
            // Row 1 reacts only while input is locked: it clears the cursor, goes back to the
            // first dialog page and switches to screen state 26.
            if(GameState.inputLocked) {
               resetCursor();
               GameState.pageIndex = 0;
               GameScreens.setScreenState(26);
               return;
            }
            break;
         case 5:
            // 4095 is 2^12 - 1, so the low twelve bits of flagBits are all set together. Row 6
            // does the same and then also starts scene 98 with argument 8.
            GameState.flagBits = 4095;
            return;
         case 6:
            GameState.flagBits = 4095;
            ScriptInterpreter.setScene(98, 8);
      }

   }

   /**
    * Draws the option rows over the list frame from drawMenuList. Only row 0 carries text (text
    * 121 or 122 depending on optionOn); rows 1 to 3 get id -1 and draw nothing.
    */
   public static void drawMenuItems(Graphics screen) {
      byte itemCount = GameState.menuState[3];
      int rows = 4;
      // Screen 22 shrinks the list to two items and two rows regardless of the stored item count.
      if(GameState.screenVars[0] == 22) {
         itemCount = 2;
         rows = 2;
      }

      drawMenuList(screen, GameState.textTable, itemCount, 25, 114, false);
      // Rows sit 28 pixels apart and the block is centred on y = 160, the same formula
      // drawMenuList uses. With 4 items the block is 4 * 28 - 4 = 108 high and starts at 160 - 54
      // = 106.
      int top = 160 - (itemCount * 28 - 4) / 2;
      // Devices other than type 4 shift the rows down by 22, matching the shift drawMenuList
      // applies for title 25.
      if(GameState.deviceType != 4) {
         top += 22;
      }

      for(int row = 0; row < rows; ++row) {
         int rowY = top + row * 28;
         int textId = 121;
         switch(row) {
            case 0:
               textId = GameState.optionOn?121:122;
               break;
            case 1:
               textId = -1;
               break;
            case 2:
            case 3:
               textId = -1;
               break;
         }

         if(textId > -1) {
            GameState.altFont.draw(screen, GameState.lookupText(GameState.textTable, textId), 168, rowY + 29, 3);
            // Cursor triangles are drawn only for rows 0 and 1, and only when that row has text,
            // so rows 2 and 3 never show them.
            if(GameState.menuState[1] + GameState.menuState[2] == row && row < 2) {
               screen.setColor(15766544);
               // The two triangles point outward on either side of the label: one has its tip at x
               // 141 and base at 147, the other its tip at 195 and base at 189, each with a base
               // seven pixels tall.
               drawTriangle(screen, 141, rowY + 12 + 20, 147, rowY + 8 + 20, 147, rowY + 15 + 20);
               drawTriangle(screen, 195, rowY + 12 + 20, 189, rowY + 8 + 20, 189, rowY + 15 + 20);
            }
         }
      }

   }

   /**
    * Prepares the menu before the scene switch by choosing how many items menuState[3] holds.
    * resetCursor runs first because it zeroes menuState[3] along with the cursor fields.
    */
   public static void enterMenu(boolean extended) {
      resetCursor();
      if(extended) {
         GameState.menuState[3] = 6;
      } else {
         GameState.menuState[3] = 4;
      }

      // On screens 10, 22 and 26 a non-extended menu has only two items.
      if(GameState.screenVars[0] == 10 || GameState.screenVars[0] == 22 || GameState.screenVars[0] == 26) {
         if(extended) {
            GameState.menuState[3] = 6;
         } else {
            GameState.menuState[3] = 2;
         }
      }

      // Any device type other than 4 overrides both earlier choices: 4 items when gameData[2164]
      // is non-zero, else 3.
      if(GameState.deviceType != 4) {
         if(GameState.gameData[2164] != 0) {
            GameState.menuState[3] = 4;
         } else {
            GameState.menuState[3] = 3;
         }
      }

      // The scene and phase are only queued here in nextScene and nextPhase, and needRedraw makes
      // the next frame repaint.
      GameState.nextScene = 1;
      GameState.nextPhase = 5;
      GameState.needRedraw = true;
   }

   /**
    * Draws a small filled wedge from four lines whose half-widths shrink from 3 to 0, stepping one
    * pixel each line in the chosen direction: 0 upward, 1 right, 2 downward, 3 left. The widest
    * line sits at (x, y).
    */
   public static void drawArrow(Graphics screen, int x, int y, int size, int color, int direction) {
      int half = 3;
      screen.setColor(color);
      switch(direction) {
         case 0:
            // The loop reuses half as its counter, so the lines drawn have half-widths 3, 2, 1 and
            // 0 and the wedge is four pixels deep.
            for(; half >= 0; --half) {
               screen.drawLine(x - half, y, x + half, y);
               --y;
            }
            break;
         case 1:
            for(; half >= 0; --half) {
               screen.drawLine(x, y - half, x, y + half);
               ++x;
            }
            break;
         case 2:
            for(; half >= 0; --half) {
               screen.drawLine(x - half, y, x + half, y);
               ++y;
            }
            break;
         case 3:
            for(; half >= 0; --half) {
               screen.drawLine(x, y - half, x, y + half);
               --x;
            }
            break;
      }
   }

   /**
    * Draws a panel whose look is chosen by the fill colour value. 2965845 gives a framed panel,
    * 1524850 a beveled highlight, any other value except -1 a plain outlined box, and -1 draws
    * nothing.
    */
   public static void drawPanel(Graphics screen, int x, int y, int w, int h, int outline, int fill) {
      if(fill == 2965845) {
         // An outline of 0 skips the outer ring, so the panel keeps only its colour-0 frame and
         // inner fill.
         if(outline != 0) {
            GameState.drawRect(outline, outline, x - 1, y - 1, w + 2, h + 2, 3, false);
         }

         GameState.drawRect(0, 0, x, y, w, h, 3, false);
         GameState.drawRect(fill, fill, x + 1, y + 1, w - 2, h - 2, 3, false);
         // The graphics colour is left set to 1780800 when this style returns, and a following
         // direct Graphics call would draw in it.
         screen.setColor(1780800);
      } else if(fill == 1524850) {
         // Type 4 devices draw the outline at the panel's own size; other devices grow it one
         // pixel on every side.
         if(GameState.deviceType == 4) {
            GameState.drawRect(outline, outline, x, y, w, h, 3, false);
         } else {
            GameState.drawRect(outline, outline, x - 1, y - 1, w + 2, h + 2, 3, false);
         }

         GameState.drawRect(fill, fill, x + 1, y + 1, w - 2, h - 2, 3, false);
         GameState.drawBevel(screen, x + 1, y + 1, w - 2, h - 2, 4160441, 1524850, true, -1);
      } else if(fill != -1) {
         GameState.drawRect(outline, outline, x, y, w, h, 3, false);
         GameState.drawRect(fill, fill, x + 1, y + 1, w - 2, h - 2, 3, false);
         // Only fill 12243688 also gets a bevel, which is the value most callers here pass for
         // buttons and rows.
         if(fill == 12243688) {
            GameState.drawBevel(screen, x + 1, y + 1, w - 2, h - 2, 14413307, 9942228, true, -1);
         }
      }

   }

   // Fills a triangle whose base (second and third point) is horizontal or vertical.
   private static void drawTriangle(Graphics screen, int tipX, int tipY, int x1, int y1, int x2, int y2) {
      // With a horizontal base, each row from the base toward the tip is drawn as a line between
      // the two edges, with x found by linear interpolation. For base (147,28)-(147,35) there is
      // no horizontal case; for tip (10,0) and base (0,10)-(20,10), row 5 spans x 5 to 15.
      if(y1 == y2) {
         int step = -1;
         // The step points from the base toward the tip. When the tip lies on the base row the
         // loop body never runs, so no division by zero occurs.
         if(tipY - y1 > 0) {
            step = 1;
         }

         screen.drawLine(x1, y1, x2, y2);

         for(int lineY = y1; lineY != tipY; lineY += step) {
            screen.drawLine((lineY - y1) * (tipX - x1) / (tipY - y1) + x1, lineY, (lineY - y2) * (tipX - x2) / (tipY - y2) + x2, lineY);
         }

         // The loop stops before the tip row, so the tip pixel is plotted on its own as a
         // zero-length line.
         screen.drawLine(tipX, tipY, tipX, tipY);
      } else {
         // The vertical-base case mirrors the horizontal one with x and y swapped. If the base is
         // neither horizontal nor vertical, nothing at all is drawn.
         if(x1 == x2) {
            int step = -1;
            if(tipX > x1) {
               step = 1;
            }

            screen.drawLine(x1, y1, x2, y2);

            for(int lineX = x1; lineX != tipX; lineX += step) {
               screen.drawLine(lineX, (lineX - x1) * (tipY - y1) / (tipX - x1) + y1, lineX, (lineX - x2) * (tipY - y2) / (tipX - x2) + y2);
            }

            screen.drawLine(tipX, tipY, tipX, tipY);
         }

      }
   }

   /**
    * Builds a triangle of half-size (size - inset) >> 1 around (x, y) and passes it to
    * drawTriangle: direction 0 puts the tip above, 1 to the right, 2 below, 3 to the left. The
    * difference can be negative: size 3 with inset 7 gives n = -4 and a half-size of -2, which
    * swaps tip and base, so direction 0 then puts the tip at y + 2 and the base at y - 2.
    */
   public static void drawTriangleArrow(Graphics graphics, int x, int y, int size, int direction, int inset, int color) {
      int n = size - inset;
      graphics.setColor(color);
      switch (direction) {
         case 0:
            drawTriangle(graphics, x, y - (n >> 1), x - (n >> 1), y + (n >> 1), x + (n >> 1), y + (n >> 1));
            break;
         case 1:
            drawTriangle(graphics, x + (n >> 1), y, x - (n >> 1), y - (n >> 1), x - (n >> 1), y + (n >> 1));
            break;
         case 2:
            drawTriangle(graphics, x, y + (n >> 1), x - (n >> 1), y - (n >> 1), x + (n >> 1), y - (n >> 1));
            break;
         case 3:
            drawTriangle(graphics, x - (n >> 1), y, x + (n >> 1), y - (n >> 1), x + (n >> 1), y + (n >> 1));
            break;
      }
   }

   /**
    * Draws one soft-key decoration, chosen by key, unless hideMenu is set. Keys 2, 3, 7 and 8
    * clear the bottom strip from y 293 and draw a labelled 46 by 23 panel on the left (x 4) or
    * right (x 190); the others draw a single icon or sprite.
    */
   public static void drawSoftKey(Graphics screen, int key) {
      if(!GameState.hideMenu) {
         GameState.font.setPalette(0);
         switch(key) {
            case 0:
               GameState.iconSprites.draw(screen, 0, 15, 306, 0, 0, 0);
               break;
            case 1:
               GameState.iconSprites.draw(screen, 1, 225, 306, 0, 0, 0);
               break;
            case 2:
               GameState.fillRegion(screen, 0, 293, 240, 27);
               drawPanel(screen, 4, 295, 46, 23, 12243688, 2965845);
               // The label x of 27 or 213 is the panel x plus 23, the centre of the 46-pixel
               // panel.
               GameState.font.draw(screen, GameState.lookupText(GameState.textTable, 12), 27, 306, 3);
               break;
            case 3:
               GameState.fillRegion(screen, 0, 293, 240, 27);
               drawPanel(screen, 190, 295, 46, 23, 12243688, 2965845);
               GameState.font.draw(screen, GameState.lookupText(GameState.textTable, 1), 213, 306, 3);
               break;
            case 4:
               GameState.portraitSprite.draw(screen, 213, 318, 0, 0, 0);
               break;
            case 5:
               GameState.charSprites.draw(screen, 0, 213, 318, 0, 0, 0);
               break;
            case 6:
               GameState.iconSprites.draw(screen, 4, 20, 306, 0, 0, 0);
               break;
            case 7:
               GameState.fillRegion(screen, 0, 293, 240, 27);
               drawPanel(screen, 190, 295, 46, 23, 12243688, 2965845);
               GameState.font.draw(screen, GameState.lookupText(GameState.textTable, 13), 213, 306, 3);
               break;
            case 8:
               GameState.fillRegion(screen, 0, 293, 240, 27);
               drawPanel(screen, 4, 295, 46, 23, 12243688, 2965845);
               GameState.font.draw(screen, GameState.lookupText(GameState.textTable, 3), 27, 306, 3);
         }

         // Every drawn key ends with fillRegion over the whole 240 by 320 area, the same call
         // other methods here make after drawing into a narrower region.
         GameState.fillRegion(screen, 0, 0, 240, 320);
      }
   }

   public static void drawHighlight(int x, int y, int w, int h, int style, int colorA, int colorB) {
      GameState.drawRect(colorA, colorB, x, y, w, 86, 4, false);
   }

   /**
    * Linearly interpolates each 8-bit channel from one packed RGB colour to another. steps must be
    * positive, because step is clamped into 0..steps and then divided by steps.
    */
   public static int blendColor(int from, int to, int step, int steps) {
      if(step < 0) {
         step = 0;
      }

      if(step > steps) {
         step = steps;
      }

      int fromR = from >> 16 & 255;
      int fromG = from >> 8 & 255;
      int fromB = from & 255;
      int toR = to >> 16 & 255;
      int toG = to >> 8 & 255;
      int toB = to & 255;
      // Integer division truncates toward zero. From a red of 200 to 100 at step 2 of 5: 200 +
      // (-100 * 2) / 5 = 160.
      int red = fromR + (toR - fromR) * step / steps;
      int blue = fromB + (toB - fromB) * step / steps;
      int green = fromG + (toG - fromG) * step / steps;
      // Subtracting 16777216 is the same as adding 0xFF000000, so the result carries a full alpha
      // byte above the 24-bit colour.
      return 0 - 16777216 + (red << 16) + (green << 8) + blue;
   }

  public static void drawBox(Graphics canvas, int titleId) {
      // Dessine une liste de menu dans une boîte avec 2 éléments.
      drawMenuList(canvas, GameState.textTable, 2, titleId, 8, true);
      // Si appareil de type 3 ET titleId ≠ 10, dessine le soft key #1.
      if (GameState.deviceType == 3 && titleId != 10) {
          drawSoftKey(canvas, 1);
      }
  }

   /**
    * Draws a question window with a wrapped title, an optional portrait and gauge header, and one
    * slot per choice, with the selected slot scrolling long text.
    */
   public static void drawItemList(Graphics gfx) {
      // Labels are looked up again only when screenVars[12] differs from the cached id, which is
      // updated further down after the title is drawn, so later frames reuse the strings.
      if(GameState.cachedState != GameState.screenVars[12]) {
         GameState.labels[0] = GameState.lookupText(GameState.choiceText, GameState.screenVars[12]);

         for(int i = 0; i < GameState.choices.length; ++i) {
            GameState.labels[i + 1] = GameState.lookupText(GameState.choiceText, GameState.choices[i][0]);
         }
      }

      if(GameState.labels[0] != null) {
         String title = GameState.labels[0];
         String wrapped = GameState.font.wrapText(title, 172);
         // The line count is padded: at least 1, then at least 2, then one extra, so a title with
         // one line break ends up counting 3 lines.
         int lines = GameScreens.countLineBreaks(wrapped);
         if(lines == 0) {
            ++lines;
         }

         if(lines < 2) {
            ++lines;
         }

         ++lines;
         int centerY = 160;
         // Layout 0 sits high and moves down 21 pixels per choice beyond three; layout 2 sits low
         // and moves down 21 per choice beyond one; layout 1 is fixed at 40; any other value keeps
         // 160.
         switch(GameState.menuLayout) {
            case 0:
               centerY = 92;
               if(GameState.choices.length > 3) {
                  centerY = 92 + (GameState.choices.length - 3) * 21;
               }
               break;
            case 1:
               centerY = 40;
               break;
            case 2:
               centerY = 240;
               if(GameState.choices.length > 1) {
                  centerY = 240 + (GameState.choices.length - 1) * 21;
               }
         }

         // The window starts half the title height above centerY. For 3 counted lines, layout 0
         // and 4 choices: centerY = 92 + 21 = 113, top = 113 - 36 = 77, height = 4 * 24 + 4 * 34 =
         // 232.
         GameState.drawWindow(gfx, 8, centerY - (lines * 24 >> 1), 224, (lines + 1) * 24 + GameState.choices.length * 34, null, null, -1, 16, 8);
         // selectedIndex -2 hides the header. -1 shows the current Game's figure without a gauge,
         // and an index of 0 or more shows that actor with a gauge of screenVars[30].
         if(GameState.selectedIndex > -2) {
            GameState.lines[0].length();
            if(GameState.selectedIndex != -1) {
               drawGauge(gfx, 154, centerY - (lines * 24 >> 1) - 15 + 20, GameState.screenVars[30], GameState.actors[GameState.selectedIndex].stats[12]);
            }

            GameState.font.setPalette(0);
            GameState.font.draw(gfx, GameState.lines[0], 41, centerY - (lines * 24 >> 1) - 7 + 2, 36);
            GameState.fillRegion(gfx, 0, centerY - (lines * 24 >> 1) - 25, GameState.viewWidth, 33);
            if(GameState.selectedIndex > -1) {
               // Only actors of kind 4 are drawn in the header; the animation frame comes from the
               // first byte of that actor's 201-byte grid row.
               if(GameState.actors[GameState.selectedIndex].kind == 4) {
                  GameState.actors[GameState.selectedIndex].draw(gfx, GameState.animFrame, GameState.grid[GameState.actors[GameState.selectedIndex].stats[12] * 201 + 1], 23, centerY - (lines * 24 >> 1) - 7 + 42);
               }
            } else if(GameState.selectedIndex == -1) {
               Game.current.draw(gfx, GameState.altAnim, GameState.gameData[0], 23, centerY - (lines * 24 >> 1) - 7 + 42);
            }

            if(GameState.showScroll) {
               GameState.fillRegion(gfx, 0, GameState.scrollY, GameState.viewWidth, GameState.viewHeight);
            }
         }

         GameState.font.setPalette(1);
         GameState.font.drawAligned(gfx, wrapped, 34, centerY - (lines * 24 >> 1) + 7 + 17, 20);
         GameState.cachedState = GameState.screenVars[12];
         // Choice slots start 42 pixels below centerY and are 34 pixels apart.
         int rowY = centerY + 17 + 25;

         for(int i = 0; i < GameState.choices.length; ++i) {
            int lineCount = GameState.font.getLineCount(GameState.labels[i + 1], 170);
            GameState.font.setPalette(1);
            // screenVars[13] is the highlighted choice; it alone gets the framed, beveled slot and
            // full, scrolling text.
            if(i == GameState.screenVars[13]) {
               // Long labels of the selected choice scroll upwards.
               if(lineCount > 1) {
                  // The offset climbs one pixel every fourth frame up to twelve pixels per wrapped
                  // line, then restarts below the slot. For 3 lines the limit is 36, and passing
                  // it resets the offset to (-72) / 3 = -24, so the text rises back into view.
                  int limit = lineCount * 12;
                  if(GameState.frameCounter % 4 == 0) {
                     ++GameState.scrollOffset;
                     if(GameState.scrollOffset > limit) {
                        GameState.scrollOffset = (-limit << 1) / 3;
                     }
                  }
               } else {
                  GameState.scrollOffset = 0;
               }

               GameState.font.setPalette(1);
               GameState.drawSlot(gfx, 17, rowY - 2, 206, 33, 8);
               GameState.drawRect(10600414, 10600414, 18, rowY - 1, 204, 31, 3, false);
               GameState.drawBevel(gfx, 17, rowY, 206, 29, 14413307, 9942228, true, -1);
               GameState.fillRegion(gfx, 28, rowY + 10 - 2, 206, 17);
               GameState.font.draw(gfx, GameState.labels[i + 1], 28, rowY + 10 - GameState.scrollOffset, 170, 20);
               GameState.fillRegion(gfx, 0, 0, 240, 320);
            } else {
               GameState.drawSlot(gfx, 17, rowY - 2, 206, 33, 8);
               // Unselected choices are drawn with the extra arguments 0 and lineCount, and any
               // label longer than one line gets a trailing "..." at x 198.
               GameState.font.draw(gfx, GameState.labels[i + 1], 28, rowY + 10, 170, 20, 0, lineCount);
               if(lineCount > 1) {
                  GameState.font.draw(gfx, "...", 198, rowY + 10, 20);
               }
            }

            rowY += 34;
         }

      }
   }

   /**
    * Runs the four-way choice screen: a pending action is applied after a 300 ms delay, then the
    * centre icons, the highlighted option text and any open list are drawn. screenVars[14] is the
    * direction (0 to 3), [15] the level, [16] the list mode (0 none, 1 stored entries, 2 generated
    * choices) and [17] the selected row.
    */
   public static void drawPuzzle(Graphics screen) {
      GameState.updateTimers();
      if(GameState.pendingUpdate != 0) {
         GameState.elapsed += GameState.frameTime;
         // Pending input is held until 300 ms of frame time have built up, so a key press takes
         // effect on a later frame. Every branch below ends by clearing the pending fields.
         if(GameState.elapsed >= 300L) {
            // Subtraction binds tighter than the shift, so this is (level - 1) * 4; adding the
            // direction gives the entry index. Level 2, direction 1 gives entry 5.
            int groupBase = GameState.screenVars[15] - 1 << 2;
            // At level 0 the action only enters level pendingCount + 1 with the direction reset to
            // 0.
            if(GameState.screenVars[15] == 0) {
               GameState.screenVars[15] += GameState.pendingCount + 1;
               GameState.screenVars[14] = 0;
            } else if(GameState.screenVars[15] == 1 && GameState.screenVars[16] == 0 && (GameState.screenVars[14] == 0 || GameState.screenVars[14] == 1)) {
               GameState.screenVars[16] = 2;
               // lastEntry is also the row that receives the special text lookup in the mode 2
               // drawing loop further down.
               GameState.lastEntry = GameState.entries[GameState.screenVars[14] + groupBase].length - 1;
               if(GameState.screenVars[14] == 0) {
                  int column = GameState.screenVars[14];
                  Game leader = GameState.actors[GameState.findActorIndex(Game.leaderId)];
                  int grade = leader.stats[12];
                  int base = GameState.screenVars[15] - 1 << 2;
                  // Every one of the count slots is reset to -1 first; because candidates start at
                  // 32, the duplicate test against -1 + 32 = 31 can never match an empty slot.
                  int count = GameState.entries[GameState.screenVars[14] + base].length;

                  for(int i = 0; i < count; ++i) {
                     GameState.choiceValues[i] = -1;
                  }

                  if(GameState.screenVars[14] == 0) {
                     int low = -1;
                     int range = -1;
                     int pick = 0;
                     byte type = -1;
                     int duplicate = 0;
                     // column is always 0 on this path, so the candidate range is fixed at 32 +
                     // [0, 169), that is 32 to 200.
                     switch(column) {
                        case 0:
                           low = 32;
                           range = 169;
                           break;
                     }

                     // Each slot draws a random unused entry until its type matches.
                     for(; type != 1 && type != 4 || duplicate == 1; type = GameState.grid[grade * 201 + pick]) {
                        int candidate;
                        // Masking with Integer.MAX_VALUE clears the sign bit so the remainder is
                        // never negative. low + range - 2 = 199 is redrawn until another value
                        // comes up, so 199 is never chosen.
                        while((candidate = (GameState.random.nextInt() & Integer.MAX_VALUE) % range + low) == low + (range - 2)) {
                        }

                        duplicate = 0;

                        for(int i = 0; i < count; ++i) {
                           if(candidate == GameState.choiceValues[i] + 32) {
                              duplicate = 1;
                           }
                        }

                        pick = candidate;
                     }

                     GameState.choiceValues[0] = pick - 32;
                     // Setting duplicate to 1 forces at least one fresh draw, since the type left
                     // over from the previous slot could already pass the next slot's test.
                     duplicate = 1;

                     for(; type != 2 || duplicate == 1; type = GameState.grid[grade * 201 + pick]) {
                        int candidate;
                        while((candidate = (GameState.random.nextInt() & Integer.MAX_VALUE) % range + low) == low + (range - 2)) {
                        }

                        duplicate = 0;

                        for(int i = 0; i < count; ++i) {
                           if(candidate == GameState.choiceValues[i] + 32) {
                              duplicate = 1;
                           }
                        }

                        pick = candidate;
                     }

                     GameState.choiceValues[1] = pick - 32;
                     duplicate = 1;

                     for(; type != 0 || duplicate == 1; type = GameState.grid[grade * 201 + pick]) {
                        int candidate;
                        while((candidate = (GameState.random.nextInt() & Integer.MAX_VALUE) % range + low) == low + (range - 2)) {
                        }

                        duplicate = 0;

                        for(int i = 0; i < count; ++i) {
                           if(candidate == GameState.choiceValues[i] + 32) {
                              duplicate = 1;
                           }
                        }

                        pick = candidate;
                     }

                     GameState.choiceValues[2] = pick - 32;
                     duplicate = 1;

                     for(; duplicate == 1 || type != 4 && type != 1; type = GameState.grid[grade * 201 + pick]) {
                        int candidate;
                        while((candidate = (GameState.random.nextInt() & Integer.MAX_VALUE) % range + low) == low + (range - 2)) {
                        }

                        duplicate = 0;

                        for(int i = 0; i < count; ++i) {
                           if(candidate == GameState.choiceValues[i] + 32) {
                              duplicate = 1;
                           }
                        }

                        pick = candidate;
                     }

                     GameState.choiceValues[3] = pick - 32;
                     if(!GameState.autoPlay) {
                        // Unless autoPlay is on, the four picks are scattered to random positions.
                        // The first goes to a random slot and each later one to the next random
                        // slot still at -1, so autoPlay keeps the order type 1/4, 2, 0, 1/4.
                        int[] shuffled = new int[4];

                        for(int i = 0; i < 4; ++i) {
                           shuffled[i] = -1;
                        }

                        shuffled[(GameState.random.nextInt() & Integer.MAX_VALUE) % 4] = GameState.choiceValues[0];
                        int placed = 1;
                        while(placed < 4) {
                           int slot = (GameState.random.nextInt() & Integer.MAX_VALUE) % 4;
                           if(shuffled[slot] == -1) {
                              shuffled[slot] = GameState.choiceValues[placed];
                              ++placed;
                           }
                        }

                        for(int i = 0; i < 4; ++i) {
                           GameState.choiceValues[i] = shuffled[i];
                        }
                     }

                     // The stored values are offsets from 32, so 32 is added back to find each
                     // choice's type in the grade's 201-byte grid row.
                     GameState.choiceTypes[0] = GameState.grid[grade * 201 + (GameState.choiceValues[0] + 32)];
                     GameState.choiceTypes[1] = GameState.grid[grade * 201 + (GameState.choiceValues[1] + 32)];
                     GameState.choiceTypes[2] = GameState.grid[grade * 201 + (GameState.choiceValues[2] + 32)];
                     GameState.choiceTypes[3] = GameState.grid[grade * 201 + (GameState.choiceValues[3] + 32)];
                  } else if(GameState.screenVars[14] != 1 && GameState.screenVars[14] != 2 && GameState.screenVars[14] == 3) {
                     GameState.choiceValues[0] = -1;
                     GameState.choiceValues[1] = -1;
                     GameState.choiceValues[2] = -1;
                     GameState.choiceValues[3] = -1;
                  }
               }
            } else if(GameState.screenVars[15] == 2 && GameState.screenVars[16] == 0 && GameState.screenVars[14] == 0) {
               GameState.screenVars[16] = 1;
               GameState.screenVars[17] = GameState.entries[GameState.screenVars[14] + groupBase].length - 1;
            } else {
               GameState.pressTimer = 0L;
               GameState.screenVars[17] = GameState.pendingValue;
               int entryIndex = GameState.screenVars[14] + (GameState.screenVars[15] - 1 << 2);
               Game leader = GameState.actors[GameState.findActorIndex(Game.leaderId)];
               // Each grade owns a 19-byte record in gameData starting at 150; byte 0 is compared
               // before and after the reaction, and byte 6 marks whether the bonus was given.
               // Grade 2 uses bytes 188 and 194.
               byte before = GameState.gameData[150 + leader.stats[12] * 19];
               if(GameState.screenVars[16] != 2) {
                  GameScreens.chooseReaction(entryIndex, GameState.screenVars[17]);
               } else {
                  GameScreens.chooseReaction(entryIndex, GameState.lastEntry);
               }

               // If the committed entry is the one currently marked active, the active marker is
               // cleared so its flashing stops.
               if(GameState.screenVars[15] - 1 == GameState.activeSlot && GameState.screenVars[14] == GameState.activeGroup) {
                  GameState.activeSlot = -1;
                  GameState.activeGroup = -1;
                  GameState.activeIndex = -1;
               }

               GameState.screenVars[14] = 0;
               GameState.screenVars[15] = 0;
               GameState.screenVars[16] = 0;
               GameState.screenVars[17] = 0;
               GameState.lastEntry = 0;
               byte after = GameState.gameData[150 + leader.stats[12] * 19];
               int bonusGiven = GameState.gameData[150 + leader.stats[12] * 19 + 6] > 0 ? 1 : 0;

               // The bonus fires once per grade, only when the value crosses from below 30 to 30
               // or more; byte 6 of the record then blocks later crossings.
               if(after >= 30 && before < 30 && bonusGiven == 0) {
                  GameState.screenVars[43] = 110;
                  GameState.screenVars[41] = -1;
                  GameState.screenVars[42] = 42;
                  GameState.gameData[150 + leader.stats[12] * 19 + 6] = 1;
                  GameState.pendingBonus = 1;
               }

               GameScreens.setScreenState(0);
            }

            GameState.pendingUpdate = 0;
            GameState.elapsed = 0L;
            GameState.pendingCount = -1;
            GameState.pendingValue = -1;
         }
      }

      GameState.menuSprite.setPalette(0);

      // The list mode picks the font palette for the option text drawn below.
      if(GameState.screenVars[16] > 0) {
         GameState.font.setPalette(1);
      } else {
         GameState.font.setPalette(0);
      }

      // The frame marks the current direction. The four boxes sit at 62,120 and 62,178 (two on one
      // column), with 90,149 and 36,149 beside them.
      switch(GameState.screenVars[14]) {
         case 0:
            drawColoredBox(screen, 62, 120, 140, 22, 2);
            break;
         case 1:
            drawColoredBox(screen, 90, 149, 140, 22, 2);
            break;
         case 2:
            drawColoredBox(screen, 62, 178, 140, 22, 2);
            break;
         case 3:
            drawColoredBox(screen, 36, 149, 140, 22, 2);
      }

      Game leader = GameState.actors[GameState.findActorIndex(Game.leaderId)];
      int leaderFlags = leader.stats[14];
      int leaderGrade = leader.stats[12];
      // The animated cursor icons are only shown when selectedId equals the leader's grade.
      if(GameState.selectedId == leaderGrade) {
         GameState.showCursor = true;
      } else {
         GameState.showCursor = false;
      }

      // While an active marker exists, cursorBlink flips between 0 and 1 once per second of
      // accumulated frame time.
      if(GameState.activeSlot != -1) {
         GameState.cursorTimer += GameState.frameTime;
         if(GameState.cursorTimer > 1000L) {
            GameState.cursorTimer = 0L;
            if(GameState.cursorBlink == 1) {
               GameState.cursorBlink = 0;
            } else {
               GameState.cursorBlink = 1;
            }
         }
      }

      GameState.font.setPalette(0);
      switch(GameState.screenVars[14]) {
         case 0:
            // Option text ids come from textIds[level][direction], and each label is wrapped in
            // "_" characters before drawing.
            GameState.drawOption(screen,
                    new StringBuffer().append("_").append(GameState.lookupText(GameState.textRes, GameState.textIds[GameState.screenVars[15]][0])).append("_").toString(),
                    GameState.font, 147, 131, 112, true,
                    3);

            break;
         case 1:
            if(GameState.screenVars[15] != 2) {
               GameState.drawOption(screen,
                       new StringBuffer().append("_").append(GameState.lookupText(GameState.textRes, GameState.textIds[GameState.screenVars[15]][1])).append("_").toString(),
                       GameState.font, 175, 160, 112, true,
                       3);

            } else {
               // At level 2 the direction-1 option shows the player's name instead of a looked-up
               // text.
               GameState.font.draw(screen,
                       new StringBuffer().append("_").append(GameState.playerName).append("_").toString(),
                       175, 160,
                       3);

            }
            break;
         case 2:
            if(GameState.screenVars[15] == 2 && GameScreens.hasFlag(leaderFlags, 2, 2) == 1) {
               GameState.font.draw(screen,
                       new StringBuffer().append("_").append(GameState.lookupText(GameState.textRes, 44)).append("_").toString(),
                       147, 189,
                       3);

               break;
            }

            GameState.drawOption(screen,
                    new StringBuffer().append("_").append(GameState.lookupText(GameState.textRes, GameState.textIds[GameState.screenVars[15]][2])).append("_").toString(),
                    GameState.font, 147, 189, 112, true,
                    3);

            break;
         case 3:
            // Direction 3 has two overrides: at level 2 it shows text 42 when gameData[86] equals
            // the leader's grade, and at level 3 it shows nothing when the leader's flag (2, 5) is
            // set.
            if(GameState.screenVars[15] == 2 && GameState.gameData[86] == leaderGrade) {
               GameState.font.draw(screen,
                       new StringBuffer().append("_").append(GameState.lookupText(GameState.textRes, 42)).append("_").toString(),
                       121, 160,
                       3);

            } else if(GameState.screenVars[15] == 3 && GameScreens.hasFlag(leaderFlags, 2, 5) == 1) {
               ;
            } else {
               GameState.drawOption(screen,
                       new StringBuffer().append("_").append(GameState.lookupText(GameState.textRes, GameState.textIds[GameState.screenVars[15]][3])).append("_").toString(),
                       GameState.font, 121, 160, 112, true,
                       3);

            }
      }

      // Any exception thrown while drawing these icons is caught, and drawing continues with the
      // lists below.
      try {
         if(GameState.screenVars[16] == 0 || (GameState.screenVars[16] == 1 || GameState.screenVars[16] == 2) && GameState.screenVars[14] != 3) {
            GameState.smallIcons.draw(screen, GameState.iconIds[GameState.screenVars[15]][0], 45, 136, 0, 0, 0);
            screen.setColor(1870806);
            // The animated cursor overlays direction 0's icon when it is the active slot at level
            // 0, or the active group at the level after the active slot, unless that direction's
            // own list is open with an active row.
            if((GameState.activeSlot == 0 && GameState.screenVars[15] == 0 || GameState.activeGroup == 0 && GameState.screenVars[15] == GameState.activeSlot + 1 && (GameState.screenVars[14] != 0 || GameState.screenVars[16] != 1 && GameState.screenVars[16] != 2 || GameState.activeIndex == -1)) && GameState.showCursor) {
               // The cursor animation has 14 frames, icons 192 to 205, picked by frameCounter %
               // 14.
               GameState.smallIcons.draw(screen, 192 + GameState.frameCounter % 14, 45, 130, 0, 0, 0);
            }
         }

         if(GameState.screenVars[14] != 3 && (GameState.screenVars[15] != 2 || GameState.playerName != "")) {
            GameState.smallIcons.draw(screen, GameState.iconIds[GameState.screenVars[15]][1], 72, 163, 0, 0, 0);
            if((GameState.activeSlot == 1 && GameState.screenVars[15] == 0 || GameState.activeGroup == 1 && GameState.screenVars[15] == GameState.activeSlot + 1 && (GameState.screenVars[14] != 1 || GameState.screenVars[16] != 1 && GameState.screenVars[16] != 2 || GameState.activeIndex == -1)) && GameState.showCursor) {
               GameState.smallIcons.draw(screen, 192 + GameState.frameCounter % 14, 70, 155, 0, 0, 0);
            }
         }

         if(GameState.screenVars[15] != 2) {
            GameState.smallIcons.draw(screen, GameState.iconIds[GameState.screenVars[15]][2], 45, 190, 0, 0, 0);
            if((GameState.activeSlot == 2 && GameState.screenVars[15] == 0 || GameState.activeGroup == 2 && GameState.screenVars[15] == GameState.activeSlot + 1 && (GameState.screenVars[14] != 2 || GameState.screenVars[16] != 1 && GameState.screenVars[16] != 2 || GameState.activeIndex == -1)) && GameState.showCursor) {
               GameState.smallIcons.draw(screen, 192 + GameState.frameCounter % 14, 45, 180, 0, 0, 0);
            }

            // The left icon at level 3 is hidden by the same leader flag that hides its option
            // text.
            if(GameState.screenVars[15] != 3 || GameScreens.hasFlag(leaderFlags, 2, 5) != 1) {
               GameState.smallIcons.draw(screen, GameState.iconIds[GameState.screenVars[15]][3], 18, 163, 0, 0, 0);
            }

            if((GameState.activeSlot == 3 && GameState.screenVars[15] == 0 || GameState.activeGroup == 3 && GameState.screenVars[15] == GameState.activeSlot + 1 && (GameState.screenVars[14] != 3 || GameState.screenVars[16] != 1 && GameState.screenVars[16] != 2 || GameState.activeIndex == -1)) && GameState.showCursor) {
               GameState.smallIcons.draw(screen, 192 + GameState.frameCounter % 14, 24, 155, 0, 0, 0);
            }
         }
      } catch (Exception e) {
         ;
      }

      int rowBase = GameState.screenVars[15] - 1 << 2;
      int entryIndex = GameState.screenVars[14] + rowBase;
      int listX = -1;
      int listY = -1;
      int listWidth = -1;
      int listHeight = -1;
      int selectedRow = -1;
      int rowCount = -1;
      // Lists open only in mode 1 or 2 and only for level 1, for direction 0 at level 2, or for
      // direction 3 at level 3 with the leader's flag (2, 5) set.
      if((GameState.screenVars[16] == 1 || GameState.screenVars[16] == 2) && (GameState.screenVars[15] == 1 || GameState.screenVars[15] == 2 && GameState.screenVars[14] == 0 || GameState.screenVars[15] == 3 && GameState.screenVars[14] == 3 && GameScreens.hasFlag(leaderFlags, 2, 5) == 1)) {
         listWidth = 120;
         listHeight = 19;
         switch(GameState.screenVars[14]) {
            case 0:
               listX = 62;
               listY = 120;
               break;
            case 1:
               listX = 90;
               listY = 149;
               break;
            case 2:
               listX = 92;
               listY = 178;
               break;
            case 3:
               listX = 96;
               listY = 149;
         }

         // Entry 11 (level 3, direction 3) is rebuilt to hold one row when bit value 8 of flagBits
         // is set and none otherwise; a length mismatch replaces it with a single -1 placeholder.
         if(GameState.screenVars[14] + rowBase == 11) {
            int available = 0;
            if((GameState.flagBits & 8) != 0) {
               available = 1;
            }

            if(GameState.entries[GameState.screenVars[14] + rowBase].length != available) {
               int[] emptyEntries = new int[]{-1};
               GameState.entries[11] = emptyEntries;
               GameState.screenVars[17] = available - 1;
            }
         }

         if(GameState.screenVars[16] == 1) {
            // A first element of -1 means the list is empty, so no rows are drawn.
            if(GameState.entries[GameState.screenVars[14] + rowBase][0] == -1) {
               rowCount = 0;
            } else {
               rowCount = GameState.entries[GameState.screenVars[14] + rowBase].length;
            }

            selectedRow = GameState.screenVars[17];
         } else if(GameState.screenVars[16] == 2) {
            if(GameState.entries[GameState.screenVars[14] + rowBase][0] == -1) {
               rowCount = 0;
            } else {
               rowCount = GameState.entries[GameState.screenVars[14] + rowBase].length;
            }

            selectedRow = GameState.lastEntry;
         }
      }

      if(GameState.screenVars[16] == 1 && (GameState.screenVars[15] == 1 || GameState.screenVars[15] == 2 || GameState.screenVars[15] == 3) || GameState.screenVars[16] == 2 && GameState.screenVars[15] == 1) {
         // Rows stack upward above the direction's box, 21 pixels apart: row 0 at listY - 23, row
         // 1 at listY - 44.
         for(int row = 0; row < rowCount; ++row) {
            // flags[8] makes drawColoredBox pulse; it is set only for the active row and cleared
            // after each row so no other box pulses.
            if(GameState.activeIndex == row && GameState.screenVars[15] - 1 == GameState.activeSlot && GameState.screenVars[14] == GameState.activeGroup) {
               GameState.flags[8] = true;
            } else {
               GameState.flags[8] = false;
            }

            if(row != selectedRow) {
               drawColoredBox(screen, listX, listY - 2 - (row + 1) * 21, listWidth, listHeight, 0);
            } else {
               drawColoredBox(screen, listX, listY - 2 - (row + 1) * 21, listWidth, listHeight, 1);
            }

            GameState.flags[8] = false;
         }
      }

      int textX = -1;
      int textY = -1;
      if((GameState.screenVars[16] == 1 || GameState.screenVars[16] == 2) && (GameState.screenVars[15] == 1 || GameState.screenVars[15] == 2 || GameState.screenVars[15] == 3)) {
         switch(GameState.screenVars[14]) {
            case 0:
               textX = 122;
               textY = 129;
               break;
            case 1:
               textX = 150;
               textY = 158;
               break;
            case 2:
               textX = 152;
               textY = 187;
               break;
            case 3:
               textX = 156;
               textY = 158;
         }
      }

      if(GameState.screenVars[16] == 1 && (GameState.screenVars[15] == 1 || GameState.screenVars[15] == 2 || GameState.screenVars[15] == 3)) {
         // The selected row uses palette 0 and the others palette 1, while the active row switches
         // palette every five frames.
         for(int row = 0; row < rowCount; ++row) {
            if(row != GameState.screenVars[17]) {
               GameState.font.setPalette(1);
            } else {
               GameState.font.setPalette(0);
            }

            if(GameState.activeIndex == row && GameState.screenVars[15] - 1 == GameState.activeSlot && GameState.screenVars[14] == GameState.activeGroup) {
               if(GameState.frameCounter % 10 > 4) {
                  GameState.font.setPalette(1);
               } else {
                  GameState.font.setPalette(0);
               }
            }

            GameState.drawOption(screen, GameState.lookupText(GameState.textRes, GameState.entries[GameState.screenVars[14] + rowBase][row]), GameState.font, textX, textY - 2 - (row + 1) * 21, listWidth, row == selectedRow, 3);
         }
      }

      if(GameState.screenVars[16] == 2 && GameState.screenVars[15] == 1) {
         String label = "";

         for(int row = 0; row < rowCount; ++row) {
            if(row == selectedRow) {
               GameState.font.setPalette(1);
            } else {
               GameState.font.setPalette(0);
            }

            // In mode 2 the row labels depend on the entry: entry 0 shows generated names from
            // nameTable, which is loaded on first use, entry 1 shows texts 38 to 40, and entries 2
            // and 3 show one fixed text for every row.
            switch(entryIndex) {
               case 0:
                  if(GameState.nameTable == null) {
                     GameState.nameTable = GameState.loadData(67, true);
                  }

                  label = GameState.lookupText(GameState.nameTable, GameState.choiceValues[row]);
                  break;
               case 1:
                  switch(row) {
                     case 0:
                        label = GameState.lookupText(GameState.textRes, 38);
                        break;
                     case 1:
                        label = GameState.lookupText(GameState.textRes, 39);
                        break;
                     case 2:
                        label = GameState.lookupText(GameState.textRes, 40);
                     default:
                        break;
                  }
                  break;
               case 2:
                  label = GameState.lookupText(GameState.textRes, 6);
                  break;
               case 3:
                  label = GameState.lookupText(GameState.textRes, 47);
                  break;
               default:
                  label = "Invalid Depth for Extended Text String Setup";
            }

            if(GameState.activeIndex == row && GameState.screenVars[15] - 1 == GameState.activeSlot && GameState.screenVars[14] == GameState.activeGroup) {
               if(GameState.frameCounter % 10 > 4) {
                  GameState.font.setPalette(1);
               } else {
                  GameState.font.setPalette(0);
               }
            }

            GameState.drawOption(screen, label, GameState.font, textX, textY - 2 - (row + 1) * 21, listWidth, row == selectedRow, 3);
            // For entry 0 this runs on each call while the row equals lastEntry: choice type 0
            // picks one of 20 lines from the message table, type 2 one of 20 from the hint table,
            // and any other type the quote matching the chosen value.
            if(row == GameState.lastEntry) {
               switch(entryIndex) {
                  case 0:
                     if(GameState.choiceTypes[row] == 0) {
                        if(GameState.messageTable == null) {
                           GameState.messageTable = GameState.loadData(65, true);
                        }

                        GameState.pendingText = GameState.lookupText(GameState.messageTable, (GameState.random.nextInt() & Integer.MAX_VALUE) % 20);
                     } else if(GameState.choiceTypes[row] == 2) {
                        if(GameState.hintTable == null) {
                           GameState.hintTable = GameState.loadData(64, true);
                        }

                        GameState.pendingText = GameState.lookupText(GameState.hintTable, (GameState.random.nextInt() & Integer.MAX_VALUE) % 20);
                     } else {
                        if(GameState.quoteTable == null) {
                           GameState.quoteTable = GameState.loadData(68, true);
                        }

                        byte[] quotes = GameState.quoteTable;
                        int quoteIndex = GameState.choiceValues[row];
                        // The roll is unused but still advances the generator.
                        GameState.random.nextInt();
                        GameState.pendingText = GameState.lookupText(quotes, quoteIndex);
                     }
               }
            }
         }
      } else {
         // Outside mode 2 at level 1 no generated text is shown, so textActive is cleared.
         GameState.textActive = false;
      }

   }

   /**
    * Repaints the two chrome strips: fillBackdrop over the area from y 293 and paintArea over the
    * top 26 rows. The full flag is not read.
    */
   public static void drawHeader(Graphics screen, boolean full) {
      GameState.fillBackdrop(screen, 0, 293, 240, 320);
      GameState.paintArea(screen, 0, 0, 240, 26);
   }

   /**
    * Draws the top bar: a counter that counts toward targetBar and a clock panel that is repainted
    * only when its text changes or the bar is redrawn.
    */
   public static void drawTitleBar(Graphics screen) {
      // The formatted clock string is compared with the last one drawn; any change raises flags[3]
      // so the clock panel repaints below.
      if(GameState.lastTitle == null || !GameState.lastTitle.equals(GameScreens.formatClockTime())) {
         GameState.lastTitle = GameScreens.formatClockTime();
         GameState.flags[3] = true;
      }

      if(!GameState.isSpecialScreen(GameState.screenVars[0])) {
         int target = GameState.targetBar;
         // The shown counter moves 11 per frame while more than 11 away, then 1 per frame. From 0
         // to a target of 25 it shows 11, 22, 23, 24, 25 over five frames.
         if(GameState.curBar < target) {
            if(Math.abs(target - GameState.curBar) > 11) {
               GameState.curBar += 11;
            } else {
               ++GameState.curBar;
            }

            GameState.needRedraw = true;
         } else if(GameState.curBar > target) {
            if(Math.abs(target - GameState.curBar) > 11) {
               GameState.curBar -= 11;
            } else {
               --GameState.curBar;
            }

            GameState.needRedraw = true;
         }
      }

      if(GameState.needRedraw) {
         drawHeader(screen, true);
         GameState.font.setPalette(0);
         GameState.smallIcons.draw(screen, 0, 8, 5, 0, 0, 0);
         String barText = new StringBuffer().append("_").append(GameState.curBar).append("_").toString();
         GameState.font.draw(screen, barText, 18, 12, 6);
         GameState.font.setPalette(1);
         // A full header redraw erases the clock panel, so the clock is forced to repaint as well.
         GameState.flags[3] = true;
      }

      if(GameState.flags[3]) {
         GameState.fillRegion(screen, 97, 1, 46, 24);
         drawPanel(screen, 95, 1, 50, 24, 12243688, 2965845);
         GameState.font.setPalette(0);
         String clockText = new StringBuffer().append("_").append(GameScreens.formatClockTime()).append("_").toString();
         GameState.font.draw(screen, clockText, 120, 12, 3);
         GameState.flags[3] = false;
         GameState.fillRegion(screen, 0, 0, 240, 320);
      }

   }

   /**
    * Draws a button frame and, when pressed, an inner framed and beveled face. The horizontal
    * position comes from the fixed x values 62 and 66 rather than from x.
    */
   public static void drawButton(Graphics screen, int x, int y, int w, int h, boolean pressed) {
      GameState.drawRect(0, 0, 62, y + 2, w - 4, 24, 3, false);
      GameState.drawRect(15661055, 15661055, 63, y + 3, w - 6, 22, 3, false);
      if(pressed) {
         GameState.drawRect(0, 0, 66, y + 2, w - 12, 24, 3, false);
         GameState.drawRect(10600414, 10600414, 67, y + 3, w - 14, 22, 3, false);
         GameState.drawBevel(screen, 66, y + 4, w - 12, 20, 14413307, 9942228, true, -1);
         GameState.fillRegion(screen, 0, 0, 240, 320);
      }

   }

   /**
    * Draws a framed box whose colours depend on type: 0 uses the pressed colours, 1 the selected
    * colours, 2 a fixed fill with the disabled shadow, and any other value the default GameState
    * colours.
    */
   public static void drawColoredBox(Graphics screen, int x, int y, int w, int h, int type) {
      int fill = GameState.fillColor;
      int border = GameState.borderColor;
      int shade = GameState.shadowColor;
      switch(type) {
         case 0:
            fill = GameState.pressedFill;
            border = GameState.pressedBorder;
            shade = GameState.pressedShadow;
            break;
         case 1:
            fill = GameState.selFill;
            border = GameState.selBorder;
            shade = GameState.selShadow;
            break;
         case 2:
            fill = 12243688;
            border = 12243688;
            shade = GameState.disabledShadow;
      }

      int phase;
      // The phase runs 0, 1, 2, 3, 4, 5, 4, 3, 2, 1 over ten frames; frame 7 gives 10 - 7 = 3, a
      // colour three fifths of the way from fill to shade.
      if(GameState.flags[8]) {
         // Pulse between the two colours over ten frames.
         if((phase = GameState.frameCounter % 10) > 4) {
            phase = 10 - phase;
         }

         screen.setColor(blendColor(fill, shade, phase, 5));
      } else {
         screen.setColor(fill);
      }

      // Only width 140 adds an inner panel over the right four fifths. For x 62 that panel starts
      // at 62 + 28 = 90 and is 112 wide.
      if(w != 120 && w == 140) {
         GameState.drawStyledBox(screen, x, y, w, h, 6787316, 10730740, true, -1, 3, true);
         drawPanel(screen, x + w / 5, y, w * 4 / 5, h, -1, 2965845);
      } else {
         GameState.drawStyledBox(screen, x, y, w, h, 6787316, 10730740, true, -1, 3, true);
      }

      if(GameState.flags[8]) {
         if((phase = GameState.frameCounter % 10) > 4) {
            phase = 10 - phase;
         }

         screen.setColor(blendColor(border, fill, phase, 5));
      } else {
         screen.setColor(border);
      }

   }

   /**
    * Draws a five-icon gauge 14 pixels apart for a value from -100 to 100. actor selects the
    * 19-byte record whose byte 15, bit 0, switches to the other icon set. Empty icons are drawn
    * first, then filled icons or clipped partial fills over them.
    */
   public static void drawGauge(Graphics screen, int x, int y, int value, int actor) {
      int negative = 0;
      int amount = value;
      if(value < 0) {
         amount = -value;
         negative = 1;
      }

      // For negative values this is the number of fully filled icons; positive values overwrite it
      // per icon below.
      int segmentSize = amount / 20;
      int fillAmount = 0;

      for(int segment = 0; segment < 5; ++segment) {
         if(negative == 0) {
            if((GameState.gameData[150 + actor * 19 + 15] & 1) == 1) {
               GameState.smallIcons.draw(screen, 137, x + segment * 14, y - 14, 0, 0, 0);
            } else {
               GameState.smallIcons.draw(screen, 135, x + segment * 14, y - 11, 0, 0, 0);
            }
         } else {
            GameState.smallIcons.draw(screen, 139, x + segment * 14, y - 11, 0, 0, 0);
         }
      }

      // Positive icons cover 10, 20, 20, 20 and 30 points, filling at totals 10, 30, 50, 70 and
      // 100. A value of 42 fills icons 0 and 1, gives icon 2 a 12-point part 12 * 13 / 20 = 7
      // pixels wide, and leaves icons 3 and 4 empty.
      for(int segment = 0; segment < 5; ++segment) {
         if(negative == 0) {
            boolean full = false;
            switch(segment) {
               case 0:
                  segmentSize = 10;
                  if(amount > 9) {
                     full = true;
                  } else {
                     fillAmount = amount;
                  }
                  break;
               case 1:
                  segmentSize = 20;
                  if(amount > 29) {
                     full = true;
                  } else {
                     fillAmount = amount - 10;
                     // Partial fills of 17 or 18 points in the second icon are held at 17, so the
                     // bar stops a little short of full until 20.
                     if(fillAmount >= 17 && fillAmount < 19) {
                        fillAmount = 17;
                     }
                  }
                  break;
               case 2:
                  segmentSize = 20;
                  if(amount > 49) {
                     full = true;
                  } else {
                     fillAmount = amount - 30;
                  }
                  break;
               case 3:
                  segmentSize = 20;
                  if(amount > 69) {
                     full = true;
                  } else {
                     fillAmount = amount - 50;
                  }
                  break;
               case 4:
                  segmentSize = 30;
                  if(amount == 100) {
                     full = true;
                  } else {
                     fillAmount = amount - 70;
                  }
            }

            if(full) {
               if((GameState.gameData[150 + actor * 19 + 15] & 1) == 1) {
                  GameState.smallIcons.draw(screen, 136, x + segment * 14, y - 14, 0, 0, 0);
               } else {
                  GameState.smallIcons.draw(screen, 134, x + segment * 14, y - 11, 0, 0, 0);
               }
            } else if(fillAmount > 0) {
               GameState.fillRegion(screen, x + segment * 14, y - 14, fillAmount * 13 / segmentSize, 16);
               if((GameState.gameData[150 + actor * 19 + 15] & 1) == 1) {
                  GameState.smallIcons.draw(screen, 136, x + segment * 14, y - 14, 0, 0, 0);
               } else {
                  GameState.smallIcons.draw(screen, 134, x + segment * 14, y - 11, 0, 0, 0);
               }

               GameState.fillRegion(screen, 0, 0, 240, 320);
            }
         } else {
            // Negative icons each cover 20 points with a 15-pixel width. For -45: icons 0 and 1
            // are full, icon 2 gets 5 points, 5 * 15 / 20 = 3 pixels, and later icons get a width
            // of 0.
            fillAmount = amount - segment * 20;
            if(segment < segmentSize) {
               GameState.smallIcons.draw(screen, 138, x + segment * 14, y - 11, 0, 0, 0);
            } else {
               if(fillAmount < 0) {
                  fillAmount = 0;
               }

               GameState.fillRegion(screen, x + segment * 14, y - 11, fillAmount * 15 / 20, 16);
               GameState.smallIcons.draw(screen, 138, x + segment * 14, y - 11, 0, 0, 0);
               GameState.fillRegion(screen, 0, 0, 240, 320);
            }
         }
      }

   }

   /**
    * Draws a titled list of up to maxVisible rows from text table texts, starting at firstIndex
    * plus the scroll offset. Title 22 uses a backdrop image and staggered rows with no title
    * panel; twoColumn draws the labels left in normal rows and right in the highlighted row.
    */
   public static void drawMenuList(Graphics screen, byte[] texts, int maxVisible, int titleId, int firstIndex, boolean twoColumn) {
      int textIndex = firstIndex + GameState.menuState[2];
      int visible = GameState.menuState[3];
      if(visible > maxVisible) {
         visible = maxVisible;
      }

      // Rows are 28 pixels apart and centred on y = 160. Three rows start at 160 - 40 = 120 with
      // the title panel 20 above.
      int top = 160 - (visible * 28 - 4) / 2;
      if(titleId == 22) {
         top += 20;
      }

      if(titleId == 25 && GameState.deviceType != 4) {
         top += 22;
      }

      GameState.font.setPalette(1);
      GameState.altFont.setPalette(1);
      // needRedraw is forced on here, so the text block for every row below always runs.
      GameState.needRedraw = true;
      if(titleId == 22) {
         screen.drawImage(GameState.images[0], 120, 0, 17);
      }

      if(titleId != 22) {
         drawPanel(screen, 25, top - 20, 190, 24, 12243688, 2965845);
         GameState.altFont.setPalette(0);
         GameState.altFont.draw(screen, GameState.lookupText(texts, titleId), 120, top - 20 + 12 - 3, 3);
         GameState.altFont.setPalette(1);
      }

      for(int row = 0; row < visible; ++row) {
         int textX;
         if(GameState.menuState[0] != 6 && GameState.screenVars[0] != 22) {
            textX = 120;
         } else {
            textX = 85;
         }

         // Some ids are skipped in place: 115 always, 23 when gameData[2164] is 0, and 26 unless
         // allowExtra is set. A skip shifts every later row on by one id.
         if(textIndex == 115) {
            ++textIndex;
         }

         if(textIndex == 23 && GameState.gameData[2164] == 0) {
            ++textIndex;
         }

         if(!GameState.allowExtra && textIndex == 26) {
            ++textIndex;
         }

         int rowY = top + row * 28;
         int indent = 0;
         if(titleId == 22) {
            // On the title 22 list each row moves 5 pixels left of the one above: rows start at x
            // 53, 48, 43 and so on.
            indent = 53 - row * 5;
         }

         if(titleId != 22) {
            drawPanel(screen, 40, rowY + 20, 160, 24, 0, 12243688);
         } else {
            drawPanel(screen, indent, rowY + 20, 160, 24, 0, 12243688);
         }

         if(GameState.needRedraw || GameState.inputRead) {
            screen.setColor(GameState.highlightColor);
            if(GameState.allowExtra && textIndex == 26) {
               GameState.font.setPalette(2);
               GameState.altFont.setPalette(2);
            } else {
               GameState.font.setPalette(1);
               GameState.altFont.setPalette(1);
            }

            if(twoColumn) {
               if(textIndex == 26 && GameState.gameData[114] == 0) {
                  textX = 112;
               }

               if(textIndex == 26 && GameState.gameData[114] == 1) {
                  textX = 120;
               }

               if(textIndex == 26) {
                  GameState.altFont.draw(screen, GameState.lookupText(texts, 188), indent + 10, rowY + 29, 6);
               } else {
                  if(row == GameState.menuState[1]) {
                     GameState.altFont.setPalette(0);
                  } else {
                     GameState.altFont.setPalette(1);
                  }

                  if(titleId != 22) {
                     GameState.altFont.draw(screen, GameState.lookupText(texts, textIndex), 50, rowY + 29, 6);
                  } else {
                     GameState.altFont.draw(screen, GameState.lookupText(texts, textIndex), indent + 10, rowY + 29, 6);
                  }
               }
            } else if(titleId == 0) {
               if(textIndex == 5 && GameState.showMarker) {
                  GameState.altFont.setPalette(0);
               }

               GameState.altFont.draw(screen, GameState.lookupText(texts, textIndex), textX, rowY + 29, 3);
            } else {
               GameState.altFont.draw(screen, GameState.lookupText(texts, textIndex), textX - 30, rowY + 29, 6);
            }
         }

         // The row under the cursor is painted again in the highlight panel style, with its text
         // over it, after the normal row.
         if(row == GameState.menuState[1]) {
            if(titleId != 22) {
               drawPanel(screen, 40, rowY + 20, 160, 24, 65535, 1524850);
            } else {
               drawPanel(screen, indent, rowY + 20, 160, 24, 65535, 1524850);
            }

            if(GameState.allowExtra && textIndex == 26) {
               GameState.font.setPalette(2);
               GameState.altFont.setPalette(2);
            } else {
               GameState.font.setPalette(1);
               GameState.altFont.setPalette(1);
            }

            if(twoColumn) {
               if(textIndex == 26) {
                  GameState.altFont.draw(screen, GameState.lookupText(texts, 188), indent + 160 - 10, rowY + 29, 11);
               } else {
                  if(row == GameState.menuState[1]) {
                     GameState.altFont.setPalette(0);
                  } else {
                     GameState.altFont.setPalette(1);
                  }

                  if(titleId != 22) {
                     GameState.altFont.draw(screen, GameState.lookupText(texts, textIndex), 190, rowY + 29, 11);
                  } else {
                     GameState.altFont.draw(screen, GameState.lookupText(texts, textIndex), indent + 160 - 10, rowY + 29, 11);
                  }
               }
            } else if(titleId == 0) {
               GameState.altFont.draw(screen, GameState.lookupText(texts, textIndex), textX, rowY + 29, 3);
            } else {
               GameState.altFont.draw(screen, GameState.lookupText(texts, textIndex), textX - 30, rowY + 29, 6);
            }
         }

         // A marker beside text 188 blinks: icon 345 shows for five of every ten frames. Its x is
         // 120 + labelWidth / 2 + 55, so a 60-pixel label puts it at 205.
         if(GameState.allowExtra && textIndex == 26 && GameState.gameData[114] == 0) {
            int labelWidth = GameState.font.getWidth(GameState.lookupText(texts, 188));
            if(GameState.frameCounter % 10 < 5) {
               GameState.smallIcons.draw(screen, 345, 120 + labelWidth / 2 + 55, rowY + 27, 0, 0, 0);
            } else if((GameState.gameData[2164] != 0 || 1 == GameState.menuState[1]) && (GameState.gameData[2164] != 1 || 2 == GameState.menuState[1]) && textIndex != 26) {
               screen.setColor(GameState.markerColor);
               screen.fillRect(120 + labelWidth / 2 + 55, rowY + 27, 0, 0);
            }
         }

         ++textIndex;
      }

   }

   /**
    * Shows the colour choice screen with two rows, whose swatches come from colour slots 2 and 3,
    * filled from gameData[5] and gameData[7]. menuMode 0 shows a bouncing arrow at the top;
    * menuMode 1 or 2 highlights row menuMode - 1 with arrows on both sides.
    */
   public static void drawColorScreen(Graphics screen) {
      (GameState.colorSlots = new int[5])[2] = GameState.gameData[5];
      GameState.colorSlots[3] = GameState.gameData[7];
      GameState.sceneReady = true;
      if(GameState.needRedraw) {
         drawHeader(screen, false);
         GameState.font.setPalette(0);
         GameState.font.draw(screen, GameState.lookupText(GameState.menuText, 22), 118, 10, 1);
      }

      if((GameState.menuMode == 0 || GameState.needRedraw) && GameState.needRedraw) {
         drawPanel(screen, 4, 112, 232, 110, 0, 15661055);
      }

      drawPanel(screen, 4, 77, 232, 29, 0, 12243688);
      GameState.font.setPalette(1);
      GameState.font.draw(screen, GameState.lookupString(GameState.textTable, 169), 7, 88, 20);
      if(GameState.menuMode == 0) {
         GameState.charSprites.draw(screen, 7 + GameState.frameCounter / 6 % 2, 232, 99 + GameState.charSprites.getFrameHeight(1) - 8, 0, 0, 0);
      }

      GameState.font.setPalette(1);
      // bounceOffsets has an entry for each of 8 frames and sets the arrows' offset. The left
      // arrow subtracts it and the right arrow adds it, so the pair moves in and out together.
      int bounce = GameState.bounceOffsets[GameState.frameCounter % 8];
      String[] labels = {GameState.lookupText(GameState.textTable, 172), GameState.lookupText(GameState.textTable, 131)};

      for(int row = 0; row < 2; ++row) {
         if(GameState.menuMode == 0) {
            drawTriangleArrow(screen, 195, bounce + 90, 3, 0, 7, 15766544);
         } else {
            screen.setColor(15661055);
            screen.fillRect(186, 128, 17, 9);
            drawTriangleArrow(screen, 195, bounce + 130, 3, 2, 7, 15766544);
         }

         screen.setColor(4486908);
         if(GameState.menuMode > 0 && GameState.menuMode - 1 == row) {
            screen.fillRect(7, 139 + row * 26, 224, 22);
            drawTriangleArrow(screen, 173 - bounce, 139 + row * 26 + 11, 9, 3, 4, 15766544);
            drawTriangleArrow(screen, bounce + 217, 139 + row * 26 + 11, 9, 1, 4, 15766544);
         }

         // The swatch colour is the second entry of the slot's colorTable row with its top byte
         // masked off.
         drawFilledBox(screen, 181, 143 + row * 26, 28, 16, GameState.colorTable[GameState.colorSlots[row + 2]][1] & 0xffffff);
         GameState.font.draw(screen, labels[row], 14, 139 + row * 26 + 11, 6);
      }

      // prepareAvatar runs before the current Game figure is drawn at 118, 193 with avatarFrame.
      GameState.prepareAvatar();
      Game.current.draw(screen, GameState.avatarFrame, GameState.gameData[0], 118, 193);
      drawSoftKey(screen, 0);
      drawSoftKey(screen, 1);
   }

   /**
    * Fills a colour-0 block, then draws the colour block and a colour-0 outline both moved one
    * pixel right and up from it.
    */
   public static void drawFilledBox(Graphics g, int x, int y, int w, int h, int fillColor) {
      g.setColor(0);
      g.fillRect(x, y, w, h);
      g.setColor(fillColor);
      g.fillRect(x + 1, y - 1, w, h);
      g.setColor(0);
      g.drawRect(x + 1, y - 1, w - 1, h - 1);
   }

   /**
    * Moves the list cursor for one key state. page caps the visible rows, menuState[1] is the row
    * in view, [2] the scroll offset, [3] the item count and [7] the previous row; [5] and [6] are
    * a horizontal index and its count. A negative page does nothing.
    */
   public static void moveCursor(int page) {
      if(page >= 0) {
         int visible = GameState.menuState[3];
         if(GameState.menuState[3] > page) {
            visible = page;
         }

         if((GameState.keyState & 16388) > 0) {
            GameState.inputRead = true;
            if(GameState.menuState[1] > 0) {
               GameState.needRedraw = true;
               GameState.menuState[7] = GameState.menuState[1];
               --GameState.menuState[1];
            } else if(GameState.menuState[2] > 0) {
               GameState.needRedraw = true;
               --GameState.menuState[2];
            } else {
               GameState.needRedraw = true;
               GameState.menuState[7] = GameState.menuState[1];
               GameState.menuState[1] = (byte)(visible - 1);
               GameState.menuState[2] = (byte)(GameState.menuState[3] - visible);
            }
         }

         if((GameState.keyState & 131328) > 0) {
            GameState.inputRead = true;
            if(GameState.menuState[1] < visible - 1) {
               GameState.needRedraw = true;
               GameState.menuState[7] = GameState.menuState[1];
               ++GameState.menuState[1];
            } else if(GameState.menuState[2] < GameState.menuState[3] - visible) {
               GameState.needRedraw = true;
               ++GameState.menuState[2];
            } else {
               GameState.needRedraw = true;
               GameState.menuState[7] = GameState.menuState[1];
               GameState.menuState[1] = 0;
               GameState.menuState[2] = 0;
            }
         }

         if((GameState.keyState & 32784) > 0) {
            GameState.inputRead = true;
            // The horizontal index wraps both ways between 0 and menuState[6] - 1.
            if(GameState.menuState[5] > 0) {
               --GameState.menuState[5];
            } else {
               GameState.menuState[5] = (byte)(GameState.menuState[6] - 1);
            }
         }

         if((GameState.keyState & 65600) > 0) {
            GameState.inputRead = true;
            if(GameState.menuState[5] < GameState.menuState[6] - 1) {
               ++GameState.menuState[5];
            } else {
               GameState.menuState[5] = 0;
            }
         }

      }
   }

   /**
    * Applies a party record to the current Game. data[0] picks one of two id sets (36/42/48/54 for
    * kind 0, 60/65/70/75 otherwise); data[2] and data[6] are added directly, while data[4] picks a
    * pair in a spacing table, the even entry for the upper part and the odd for the lower. With
    * data[4] = 2 that is entries 4 and 5.
    */
   public static void loadParty(int part, byte[] data) {
      byte kind = data[0];
      int bodyId = (kind == 0?36:60) + data[2];
      int upperId = (kind == 0?42:65) + (kind == 0?GameState.spacingsA[data[4] << 1]:GameState.spacingsB[data[4] << 1]);
      int lowerId = (kind == 0?48:70) + (kind == 0?GameState.spacingsA[(data[4] << 1) + 1]:GameState.spacingsB[(data[4] << 1) + 1]);
      int extraId = (kind == 0?54:75) + data[6];
      Game.current.load(data, 0);
      // part 0 has no break, so after setting body, upper and lower it runs case 2's steps as
      // well; part 1 sets only upper and lower, part 2 only the extra part, and any other part
      // changes no stats or slots.
      switch(part) {
         case 0:
            Game.setStat(bodyId);
            Game.current.stats[2] = GameState.gameData[2] = data[2];
            Game.current.stats[3] = GameState.gameData[3] = data[3];
            // The ids written to partySlots 0 to 3 keep those sprites loaded when
            // releaseUnusedSprites runs.
            GameState.partySlots[0] = bodyId;
            Game.setStat(upperId);
            Game.setStat(lowerId);
            Game.current.stats[4] = GameState.gameData[4] = data[4];
            Game.current.stats[5] = GameState.gameData[5] = data[5];
            GameState.partySlots[1] = upperId;
            GameState.partySlots[2] = lowerId;
         case 2:
            Game.setStat(extraId);
            Game.current.stats[6] = GameState.gameData[6] = data[6];
            Game.current.stats[7] = GameState.gameData[7] = data[7];
            GameState.partySlots[3] = extraId;
            break;
         case 1:
            Game.setStat(upperId);
            Game.setStat(lowerId);
            Game.current.stats[4] = GameState.gameData[4] = data[4];
            Game.current.stats[5] = GameState.gameData[5] = data[5];
            GameState.partySlots[1] = upperId;
            GameState.partySlots[2] = lowerId;
            break;
         default:
            break;
      }

      // rebuildParty runs after every part choice, including one that matched no case.
      GameState.rebuildParty();
   }

   /**
    * Frees Game.actors entries 30 to 109 that are neither in keepFlags nor in any of the five
    * party slots, then requests a collection.
    */
   public static void releaseUnusedSprites() {
      for(int id = 30; id < 110; ++id) {
         if(!GameState.keepFlags[id] && GameState.partySlots[0] != id && GameState.partySlots[1] != id && GameState.partySlots[2] != id && GameState.partySlots[3] != id && GameState.partySlots[4] != id && Game.actors[id] != null) {
            Game.actors[id] = null;
         }
      }

      System.gc();
   }

   /**
    * Clears the scene, tile and map data and then frees sprites. When hasInitial is not set, the
    * initial party is loaded before the release so its new slot ids survive it.
    */
   public static void resetState() {
      Game.isDirty = false;
      GameState.sceneData = null;
      GameState.tileData = null;
      GameState.mapData = null;
      GameState.sceneReady = false;
      if(!GameState.hasInitial) {
         loadParty(0, GameState.initialData);
      }

      releaseUnusedSprites();
      GameState.cacheA = null;
      GameState.cacheB = null;
      GameState.menuMode = 0;
      GameState.resetCounter = 0;
   }

   /**
    * Maps a group and bit to one flat index across three 32-bit words and ORs that bit in. Group 4
    * adds 15, 6 adds 30, 8 adds 45, others add nothing; group 6 with bit 5 becomes index 35, which
    * is bit 3 of flagsB.
    */
   public static void setFlag(int idx, int bit, boolean state) {
      int index = bit;
      if(idx == 4) {
         index += 15;
      }

      if(idx == 6) {
         index += 30;
      }

      if(idx == 8) {
         index += 45;
      }

      if(index < 32) {
         GameState.flagsA |= 1 << index;
      } else if(index < 64) {
         GameState.flagsB |= 1 << index - 32;
      } else {
         GameState.flagsC |= 1 << index - 64;
      }

   }

   /**
    * Only when screenVars[41] is between 38 and 45: readySlot 8 or 11 clears flags[10], any other
    * slot sets it, and with apply true screenVars[42] becomes 47 or 42 to match.
    */
   public static void updateAvailability(boolean apply) {
      if(GameState.screenVars[41] >= 38 && GameState.screenVars[41] <= 45) {
         if(GameState.readySlot != 8 && GameState.readySlot != 11) {
            GameState.flags[10] = true;
            if(apply) {
               GameState.screenVars[42] = 42;
            }
         } else {
            GameState.flags[10] = false;
            if(apply) {
               GameState.screenVars[42] = 47;
            }
         }

      }
   }

   /**
    * Checks eight items, each with a level in gameData[101 + i] and unsigned points in gameData[38
    * + i]. Only the first item that has reached a higher tier is promoted and recorded in
    * readySlot as i + 4 (4 to 11); any later qualifying item only sets multiReady.
    */
   public static void pickHighestItem() {
      GameState.readySlot = -1;

      for(int i = 0; i < 8; ++i) {
         byte level = GameState.gameData[i + 101];
         int points = GameState.gameData[i + 34 + 4] & 255;
         // Tiers are tested from highest down, so an item jumps straight to the tier its points
         // reach. At 80 points and level 1 the 75-point test passes first and the level becomes 3.
         if(points >= 254 && level < 5) {
            if(GameState.readySlot != -1) {
               GameState.multiReady = 1;
            } else {
               GameState.gameData[i + 101] = 5;
               GameState.readySlot = i + 4;
            }
         } else if(points >= 100 && level < 4) {
            if(GameState.readySlot != -1) {
               GameState.multiReady = 1;
            } else {
               GameState.gameData[i + 101] = 4;
               GameState.readySlot = i + 4;
            }
         } else if(points >= 75 && level < 3) {
            if(GameState.readySlot != -1) {
               GameState.multiReady = 1;
            } else {
               GameState.gameData[i + 101] = 3;
               GameState.readySlot = i + 4;
            }
         } else if(points >= 50 && level < 2) {
            if(GameState.readySlot != -1) {
               GameState.multiReady = 1;
            } else {
               GameState.gameData[i + 101] = 2;
               GameState.readySlot = i + 4;
            }
         } else if(points >= 25 && level < 1) {
            if(GameState.readySlot != -1) {
               GameState.multiReady = 1;
            } else {
               GameState.gameData[i + 101] = 1;
               GameState.readySlot = i + 4;
            }
         }
      }

   }

   /**
    * Per-frame battle step check after the base is drawn. stepState -2 marks an entity taking no
    * part; 1 waits, 2 has the turn, 4 has finished, and 5 is set here.
    */
   public static void checkBattleResult(Graphics screen) {
      GameState.drawBase(screen, false);
      int allWaiting = 1;

      // Only if every taking-part entity is waiting does the next one get the turn; with no
      // entities the flag stays 1 and advanceTurn does nothing.
      for(int i = 0; i < GameState.entityCount; ++i) {
         if(GameState.stepState[i] > -2 && GameState.stepState[i] != 1) {
            allWaiting = 0;
         }
      }

      if(allWaiting != 0) {
         advanceTurn();
      }

      int allDone = 1;
      int allArrived = 1;

      for(int i = 0; i < GameState.entityCount; ++i) {
         if(GameState.stepState[i] > -2 && GameState.stepState[i] != 4) {
            allDone = 0;
         }

         // Arrival checks every entity, including those at -2: each must have stepDist of at least
         // 240 and a state other than 0.
         if(GameState.stepDist[i] < 240 || GameState.stepState[i] == 0) {
            allArrived = 0;
         }
      }

      if(allDone != 0) {
         for(int i = 0; i < GameState.entityCount; ++i) {
            if(GameState.stepState[i] == 4) {
               GameState.stepState[i] = 5;
            }
         }
      }

      // Once all have arrived, the round is closed: move directions, action count and last actor
      // are cleared, and the screen returns to the state saved in screenVars[1].
      if(allArrived != 0) {
         GameState.actionCount = 0;

         for(int i = 0; i < GameState.entityCount; ++i) {
            GameState.moveDir[i] = 0;
         }

         GameState.lastActor = -1;
         GameState.phase = 1;
         GameState.phaseTurns = 1;
         GameState.roundOver = true;
         GameScreens.setScreenState(GameState.screenVars[1]);
      }

   }

   /**
    * Gives the turn to the first waiting entity after turnIndex and moves it to state 2. If none
    * waits, turnIndex is left as it was; resetBattle sets it to -1 so the search starts at entity
    * 0.
    */
   public static void advanceTurn() {
      if(GameState.turnIndex + 1 < GameState.entityCount) {
         for(int i = GameState.turnIndex + 1; i < GameState.entityCount; ++i) {
            if(GameState.stepState[i] == 1) {
               GameState.stepState[i] = 2;
               GameState.turnIndex = i;
               return;
            }
         }
      }

   }

   /**
    * Sets up each entity's step from the difference between its stored value gameData[34 + i] and
    * shown value screenVars[18 + i]. A stored 5 against a shown 3 gives state 0 and direction 1;
    * equal values fall back to moveDir, and an entity with neither is set to -2.
    */
   public static void resetBattle() {
      GameState.hasPending = false;
      GameState.hasQueued = false;
      GameState.turnIndex = -1;
      GameState.turnCount = 0;
      GameState.scriptReady = true;

      for(int i = 0; i < GameState.entityCount; ++i) {
         if(GameState.gameData[i + 34] != GameState.screenVars[i + 18]) {
            GameState.stepState[i] = 0;
            if(GameState.screenVars[i + 18] > GameState.gameData[i + 34]) {
               GameState.dirVec[i] = -1;
            } else if(GameState.screenVars[i + 18] < GameState.gameData[i + 34]) {
               GameState.dirVec[i] = 1;
            }
         } else if(GameState.moveDir[i] == 1) {
            GameState.stepState[i] = 0;
            GameState.dirVec[i] = 1;
         } else if(GameState.moveDir[i] == 2) {
            GameState.stepState[i] = 0;
            GameState.dirVec[i] = -1;
         } else {
            GameState.stepState[i] = -2;
            GameState.dirVec[i] = 0;
         }

         // Every entity, even one set to -2, starts with a step distance of 240 and a cleared tick
         // time.
         GameState.stepDist[i] = 240;
         GameState.lastTick[i] = 0L;
      }

   }

   // Tracks a fixed key sequence; once complete, the next key toggles auto play or raises the bar target.
   public static void handleInput() {
      // The four keys must come in order; any of the last three out of turn resets the phase to 0,
      // while the first key always restarts at phase 1.
      if((GameState.keyState & 128) > 0) {
         GameState.inputPhase = 1;
      } else if((GameState.keyState & 2) > 0) {
         if(GameState.inputPhase == 1) {
            GameState.inputPhase = 2;
         } else {
            GameState.inputPhase = 0;
         }
      } else if((GameState.keyState & 512) > 0) {
         if(GameState.inputPhase == 2) {
            GameState.inputPhase = 3;
         } else {
            GameState.inputPhase = 0;
         }
      } else if((GameState.keyState & 8) > 0) {
         if(GameState.inputPhase == 3) {
            GameState.inputPhase = 4;
            GameState.holdPending = true;
         } else {
            GameState.inputPhase = 0;
         }
      } else if((GameState.keyState & 32) > 0) {
         // After the sequence, one key toggles autoPlay and another adds 1000 to targetBar, and
         // either one consumes holdPending.
         if(GameState.holdPending) {
            GameState.autoPlay = !GameState.autoPlay;
            GameState.holdPending = false;
         }
      } else if((GameState.keyState & 1024) > 0 && GameState.holdPending) {
         GameState.targetBar += 1000;
         GameState.holdPending = false;
      }

   }

   /**
    * Moves the cursor over a five-cell table. The cell is looked up in cursorTable at row
    * menuState[2] and column menuState[5] with three entries per row, so row 1, column 2 reads
    * entry 7. It then steps by step, wrapping 0 to 4, until cursorValid marks the cell, giving up
    * after six tries, and loads column and row from cursorJumps.
    */
   public static void moveCursorTable(int step) {
      if(GameState.menuState[2] < 0) {
         GameState.menuState[2] = 0;
      }

      GameState.menuState[7] = GameState.cursorTable[GameState.menuState[2] + GameState.menuState[5] * 3];
      if(GameState.menuState[7] < 0) {
         GameState.menuState[7] = 4;
      } else if(GameState.menuState[7] > 4) {
         GameState.menuState[7] = 0;
      }

      // With a step of 0 an invalid cell stays where it is; after six tries the cell is kept
      // whether it is valid or not.
      for(int tries = 0; GameState.cursorValid[GameState.menuState[7]] != 1 && tries < 6; ) {
         ++tries;
         GameState.menuState[7] += step;
         if(GameState.menuState[7] < 0) {
            GameState.menuState[7] = 4;
         } else if(GameState.menuState[7] > 4) {
            GameState.menuState[7] = 0;
         }
      }

      GameState.menuState[5] = GameState.cursorJumps[GameState.menuState[7]][0];
      GameState.menuState[2] = GameState.cursorJumps[GameState.menuState[7]][1];
   }

   /**
    * Shows information for the focused object in the bottom panel and sets the overhead marker
    * position in screenVars[39] and [40] with flags[6] and [7]. Without a focus, outside screen
    * 11, the markers are cleared and text 79 is shown.
    */
   public static void drawTargetInfo(Graphics screen) {
      GameState.showArrow = false;
      GameState.fillRegion(screen, 0, GameState.scrollY, 240, 320 - GameState.scrollY);
      GameState.font.setPalette(1);
      if(Game.focusId < 0 && GameState.screenVars[0] != 11) {
         if(GameState.wasLocked) {
            GameState.wasLocked = false;
         }

         if(GameState.hadTarget) {
            GameState.hadTarget = false;
         }

         GameState.pressTimer = 0L;
         GameState.flags[6] = false;
         GameState.flags[7] = false;
         GameState.font.setPalette(0);
         drawPanel(screen, 60, 296, 120, 21, 0, 2965845);
         GameState.font.draw(screen, GameState.lookupString(GameState.menuText, 79), 120, 305, 3);
      } else {
         GameState.hadTarget = true;
         Game target = null;
         int slot;
         if((slot = GameState.findActorSlot(Game.focusId)) > -1) {
            target = GameState.actors[slot];
         }

         if(GameState.showLabel || GameState.screenVars[0] == 11) {
            GameState.showLabel = false;
         }

         if(target != null) {
            if(GameState.ownerTexts == null) {
               GameState.ownerTexts = GameState.loadData(62, true);
            }

            if(target.kind != 4 && GameState.screenVars[0] != 11) {
               if(target.kind != 2 && target.kind != 1) {
                  if(target.kind == 5 || target.kind == 8) {
                     // Positions are turned into 16-pixel tiles: x 40 with camX 24 gives (40 + 24)
                     // >> 4 = 4, and the object's own offset is added.
                     int tileX = target.x + GameState.camX >> 4;
                     int tileY = target.y + GameState.camY >> 4;
                     GameState.screenVars[39] = tileX + target.offsetX;
                     GameState.screenVars[40] = tileY + target.offsetY;
                     GameState.flags[6] = true;
                     GameState.flags[7] = false;
                     int textId;
                     // Kind 5 takes its text from stats[10] and kind 8 from stats[9]; other kinds
                     // outside 1, 2 and 4 show nothing.
                     if(target.kind == 5) {
                        textId = target.stats[10];
                     } else {
                        textId = target.stats[9];
                     }

                     String text = GameState.lookupText(GameState.ownerTexts, textId);
                     GameState.font.setPalette(0);
                     drawPanel(screen, 60, 296, 120, 21, 0, 2965845);
                     GameState.font.draw(screen, text, 120, 306, 3);
                     GameState.pressTimer = 0L;
                     GameState.showLabel = false;
                  }
               } else {
                  int tileX = target.x + GameState.camX >> 4;
                  int tileY = target.y + GameState.camY >> 4;
                  int textId = target.stats[0];
                  String text = GameState.lookupText(GameState.ownerTexts, textId);
                  GameState.font.draw(screen, text, 120, 312, 1);
                  GameState.screenVars[39] = tileX + target.offsetX;
                  GameState.screenVars[40] = tileY + target.offsetY;
                  GameState.flags[6] = true;
                  GameState.flags[7] = false;
                  GameState.pressTimer = 0L;
                  GameState.showLabel = false;
               }
            } else {
               // With autoPlay on, the target's stored value is set to 100 each call.
               if(GameState.autoPlay) {
                  GameState.gameData[150 + target.stats[12] * 19] = 100;
               }

               int tileX = target.x + GameState.camX >> 4;
               int tileY = target.y + GameState.camY >> 4;
               int statusId;
               // The grid byte is signed, so adding 256 to a negative value reads it as 0 to 255.
               if((statusId = GameState.grid[target.stats[12] * 201]) < 0) {
                  statusId += 256;
               }

               String status = GameState.lookupText(GameState.statusText, statusId);
               // The shown value moves one step every other frame towards the stored one.
               if(GameState.screenVars[30] > GameState.gameData[150 + target.stats[12] * 19]) {
                  if(Game.mode != 5 && GameState.frameCounter % 2 == 0) {
                     --GameState.screenVars[30];
                     GameState.blinkCounter = 0;
                  }
               } else if(GameState.screenVars[30] < GameState.gameData[150 + target.stats[12] * 19]) {
                  if(Game.mode != 5 && GameState.screenVars[0] != 2 && GameState.screenVars[0] != 11) {
                     if(GameState.frameCounter % 2 == 0) {
                        ++GameState.screenVars[30];
                        ++GameState.blinkCounter;
                     }

                     if((GameState.gameData[150 + target.stats[12] * 19 + 15] & 1) == 1) {
                        GameState.smallIcons.draw(screen, 312 + GameState.blinkCounter % 9, tileX, tileY - 64, 0, 0, 0);
                     }

                     GameState.showArrow = true;
                  }
               } else {
                  GameState.blinkCounter = 0;
               }

               GameState.pressTimer += GameState.frameTime;
               GameState.font.setPalette(0);
               // On the first frame after the timer reset, pressTimer equals one frame's time, and
               // labelShown is set if the status has text.
               if(GameState.pressTimer == GameState.frameTime && status.length() != 0) {
                  GameState.showLabel = true;
                  GameState.labelShown = true;
               } else {
                  GameState.showLabel = true;
                  if(GameState.pressTimer >= 2000L + GameState.frameTime && GameState.pressTimer < 4000L + GameState.frameTime && GameState.labelShown) {
                     GameState.showLabel = true;
                     GameState.labelShown = false;
                  }
               }

               if(GameState.showLabel && GameState.screenVars[0] != 22 && GameState.screenVars[0] != 26 && GameState.screenVars[0] != 13 && GameState.screenVars[0] != 12 && GameState.screenVars[0] != 14) {
                  if(GameState.screenVars[0] != 11) {
                     // Alternate each second between the status text and the gauge.
                     if(GameState.pressTimer / 1000L % 2L == 1L) {
                        drawPanel(screen, 60, 296, 120, 21, 0, 2965845);
                        GameState.font.draw(screen, status, 120, 305, 3);
                     } else {
                        drawPanel(screen, 60, 296, 120, 21, 0, 2965845);
                        drawGauge(screen, 85, 311, GameState.screenVars[30], target.stats[12]);
                     }
                  }

                  GameState.showLabel = true;
               }

               GameState.flags[6] = true;
               GameState.screenVars[39] = tileX;
               // The marker floats 60 pixels above the target's tile position, and flags[7] copies
               // whether the target is highlighted.
               GameState.screenVars[40] = tileY - 60;
               if(target.highlighted == 1) {
                  GameState.flags[7] = true;
               } else {
                  GameState.flags[7] = false;
               }
            }

            GameState.wasLocked = true;
         }
      }
   }

   /**
    * Zeroes menuState entries 1 to 6 but leaves entry 0 and the previous row in entry 7, then asks
    * for a redraw and marks input as read.
    */
   public static void resetCursor() {
      GameState.menuState[1] = 0;
      GameState.menuState[2] = 0;
      GameState.menuState[3] = 0;
      GameState.menuState[4] = 0;
      GameState.menuState[5] = 0;
      GameState.menuState[6] = 0;
      GameState.inputRead = true;
      GameState.needRedraw = true;
   }

}

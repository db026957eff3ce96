/*
 * Renders a scrolling isometric tile map with its actors, moves the camera, and loads and releases
 * scripted groups of entries. paintMap reads where the player sits on screen and may queue a
 * camera jump, which updateScroll resolves against nearby areas or through centerOn. It then
 * repaints the changed parts of a wrap-around background buffer with paintTileLayer and copies the
 * four pieces to the screen with drawClippedRegion. Camera values are kept negated and in 1/16
 * pixel. startSequence, setSequenceFlags and stopSequence share entryCursor and groupSize, and
 * loadObject and releaseObject link actors to entries by sending them commands 22 and 23.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static int bannerHeight = 26;
   private static int screenWidth = 240;
   private static int screenHeight = 247;
   public static int barRight = screenWidth + screenMargin;
   public static int barBottom = screenHeight + screenMargin + bannerHeight;
   private static long frameTime = 0L;
   private static byte[] actorTextData;
   private static byte[] altTipBytes;
   private static byte[] helpBytes;
   private static byte[] extraData;
   private static Image[] images;
   public static int[] counters;
   private static int[][] layoutTable;
   /**
    * Camera position in 1/16 pixel, stored negated: a pixel offset of 100 into the map is cameraX
    * -1600.
    */
   public static int cameraX = 0;
   public static int cameraY = 0;
   /**
    * Target camera that updateScroll clamps and jumps to. centerOn also writes it, so a later jump
    * starts from the current view.
    */
   private static int savedOffsetX = 0;
   private static int savedOffsetY = 0;
   private static int offsetX = 0;
   private static int offsetY = 0;
   private static Actor defaultSprite = null;
   public static int cameraBias = 22;
   /**
    * True here because bannerHeight is 26, so paintMap always clips drawing to the area below the
    * banner.
    */
   private static boolean hasOffset = bannerHeight > 0 || screenWidth != 240 || screenHeight != 300;
   private static Image backgroundImage = null;
   private static boolean redrawNeeded;
   private static byte[] ctrlData;
   private static int layoutBase;
   private static byte[] bufferE = null;
   private static int frameW = -1;
   private static int frameH = -1;
   static int drawOffsetX;
   static int drawOffsetY;
   private static Sprite menu = null;
   private static byte[] cellFrameX;
   private static byte[] cellDestX;
   private static byte[] cellDestY;
   private static byte[] cellWidths;
   private static byte[] cellHeights;
   private static int drawX = 0;
   private static int drawY = 0;
   /**
    * Set far outside any real position so that the first paintMap call sees a change and redraws
    * the buffer.
    */
   private static int lastDrawX = -10000;
   private static int lastDrawY = -10000;
   private static int[] corner0;
   private static int[] corner1;
   private static int[] corner2;
   private static int[] corner3;
   private static int[] leftEdgeX;
   private static int[] rightEdgeX;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   static int originX;
   static int originY;
   private static int[] unitOffsets;
   private static int itemCount;
   private static short[] actorSlots;
   private static byte[] itemCountPerGroup;
   private static short[] entryOffsets;
   private static byte[] entryData;
   private static boolean[] activeFlags;
   private static int[] entryValues;
   private static byte[] entryTypes;
   private static byte[] entrySubtypes;
   private static int[] entryParamA;
   private static int[] entryParamB;
   private static int[] entryParamC;
   private static int[] entryParamD;
   private static int[] entryParamE;
   private static Actor[] entryNodesA;
   private static Actor[] entryNodesB;
   private static int groupSize;
   private static int entryCursor;
   private static boolean idMarked;
   private static Actor focusActor;
   public static Actor[] actors;
   public static int[] actorIds;
   private static int[] drawOrder;
   public static int currentIndex;
   /**
    * Set to 1 by paintMap when the player nears a screen edge. updateScroll consumes it and resets
    * it to 0.
    */
   private static int fadeState = 0;
   public static int scrollRequest = 0;
   private static int autoScroll = 0;
   /**
    * Pending jump in 1/16 pixel. It is applied only when no area was found, and it is cleared once
    * used.
    */
   private static int dragDeltaX = 0;
   private static int dragDeltaY = 0;
   private static int stepA = 0;
   private static int moveState = 0;
   private static int edgeState = 0;
   private static boolean edgeBounce = false;
   private static int bounceTimer = 0;
   public static boolean drawingActors = false;
   private static int selectedSequence;
   static boolean hasSave = false;
   public static int delayTicks = 0;
   private static InputStream dataStream;

   /**
    * Besides moving the camera, this clears all pending scroll flags, so no jump is left
    * half-applied.
    */
   private static void setCameraPosition(int x, int y) {
      cameraX = x;
      cameraY = y;
      moveState = 0;
      fadeState = 0;
      autoScroll = 0;
      stepA = 0;
   }

   /**
    * Runs unless the mode in counters[0] is 2 or 3. stepA can override that check, and it is
    * cleared on entry.
    */
   private static void updateScroll() {
      if (counters[0] != 2 && counters[0] != 3 || stepA != 0) {
         stepA = 0;
         // Edge bounce nudges the target back and forth with shrinking steps. At timer 10 it adds
         // +80, at 9 it adds -80, then +64 and -64, so each pair cancels. When the timer reaches 0
         // it is reset to 10.
         if (edgeBounce) {
            if (bounceTimer > 0) {
               savedOffsetX += bounceTimer % 2 == 0 ? bounceTimer << 3 : -(bounceTimer + 1 << 3);
               --bounceTimer;
            } else {
               bounceTimer = 10;
            }
         }

         // These are the lowest allowed camera values, in 1/16 pixel. Example: drawOffsetX 400
         // with screenWidth 240 gives -2560. The target x is also capped at 0 below.
         int minCameraX = -(drawOffsetX - screenWidth << 4);
         // Same kind of lower bound for y, with the banner height also taken off. drawOffsetY 500
         // gives -(227 << 4) = -3632. No upper cap of 0 is applied to y.
         int minCameraY = -(drawOffsetY - screenHeight - bannerHeight << 4);
         if (fadeState == 1 && counters[0] != 1) {
            if (Actor.count >= 1) {
               // Pick the nearest area holding the player, preferring group 0, then 1, then 2.
               int nearest = -1;
               int nearestDistance = -1;

               for (int area = 0; area < Actor.count; ++area) {
                  int distance = distanceSquared(Actor.centerXs[area], Actor.centerYs[area], Actor.player.x, Actor.player.y);
                  int group = Actor.groups[area];
                  if ((nearest == -1 || distance < nearestDistance) && group == 0 && Actor.xs[area] + 3840 >= Actor.player.x && Actor.xs[area] <= Actor.player.x && Actor.ys[area] + 4352 >= Actor.player.y && Actor.ys[area] <= Actor.player.y) {
                     nearest = area;
                     nearestDistance = distance;
                  }
               }

               int found = nearest;
               // Only when group 0 has no match is group 1 searched, and group 2 only after that.
               if (nearest == -1) {
                  int nearestInGroup1 = -1;
                  int group1Distance = -1;

                  for (int area = 0; area < Actor.count; ++area) {
                     int distance = distanceSquared(Actor.centerXs[area], Actor.centerYs[area], Actor.player.x, Actor.player.y);
                     int group = Actor.groups[area];
                     if ((nearestInGroup1 == -1 || distance < group1Distance) && group == 1 && Actor.xs[area] + 3840 >= Actor.player.x && Actor.xs[area] <= Actor.player.x && Actor.ys[area] + 4352 >= Actor.player.y && Actor.ys[area] <= Actor.player.y) {
                        nearestInGroup1 = area;
                        group1Distance = distance;
                     }
                  }

                  found = nearestInGroup1;
                  if (nearestInGroup1 == -1) {
                     int nearestInGroup2 = -1;
                     int group2Distance = -1;

                     for (int area = 0; area < Actor.count; ++area) {
                        int distance = distanceSquared(Actor.centerXs[area], Actor.centerYs[area], Actor.player.x, Actor.player.y);
                        int group = Actor.groups[area];
                        if ((nearestInGroup2 == -1 || distance < group2Distance) && group == 2 && Actor.xs[area] + 3840 >= Actor.player.x && Actor.xs[area] <= Actor.player.x && Actor.ys[area] + 4352 >= Actor.player.y && Actor.ys[area] <= Actor.player.y) {
                           nearestInGroup2 = area;
                           group2Distance = distance;
                        }
                     }

                     found = nearestInGroup2;
                  }
               }

               currentIndex = found;
               if (found != -1) {
                  savedOffsetX = -1 * Actor.xs[currentIndex];
                  savedOffsetY = -1 * Actor.ys[currentIndex];
                  // The area's corner becomes the view's top-left. The added 416 is 26 pixels in
                  // 1/16 units, which shifts the view by the banner height.
                  savedOffsetY += 416;
               } else {
                  centerOn(Actor.player);
               }
            } else {
               centerOn(Actor.player);
            }

            // With no area chosen, the edge jump from paintMap is applied on top of the
            // player-centred camera.
            if (currentIndex == -1) {
               savedOffsetX += dragDeltaX;
               savedOffsetY += dragDeltaY;
               dragDeltaX = 0;
               dragDeltaY = 0;
            }
         }

         fadeState = 0;
         autoScroll = 1;
         // Clamp x into [minCameraX, 0] so the view never shows past the left or right edge of the
         // map.
         if (savedOffsetX > 0) {
            savedOffsetX = 0;
         }

         if (savedOffsetX < minCameraX) {
            savedOffsetX = minCameraX;
         }

         if (savedOffsetY < minCameraY) {
            savedOffsetY = minCameraY;
         }

         // autoScroll was just set to 1, so the camera moves straight to the clamped target here,
         // and setCameraPosition clears the flags.
         if (autoScroll == 1) {
            setCameraPosition(savedOffsetX, savedOffsetY);
         }

         if (cameraX + 1 == savedOffsetX || cameraX == savedOffsetX) {
            if (cameraY + 1 == savedOffsetY || cameraY == savedOffsetY) {
               autoScroll = 0;
            }
         }

         if (moveState == 1) {
            setCameraPosition(savedOffsetX, savedOffsetY);
         }

      }
   }

   /**
    * Places the actor at the screen centre, 120 px across and 123 + 22 = 145 px down. For example,
    * actor.x 3200 gives cameraX = -3200 + 1920 = -1280. The result is clamped the same way as in
    * updateScroll and copied into the saved target.
    */
   private static void centerOn(Actor actor) {
      if (actor != null) {
         cameraX = -actor.x + (screenWidth / 2 << 4);
         cameraY = -actor.y + (screenHeight / 2 + cameraBias << 4);
         int minCameraX = -(drawOffsetX - screenWidth << 4);
         int minCameraY = -(drawOffsetY - screenHeight - bannerHeight << 4);
         if (cameraX > 0) {
            cameraX = 0;
         }

         if (cameraX < minCameraX) {
            cameraX = minCameraX;
         }

         if (cameraY < minCameraY) {
            cameraY = minCameraY;
         }

         savedOffsetX = cameraX;
         savedOffsetY = cameraY;
      }
   }

   /**
    * Returns the next byte of dataStream, or -1 at end of stream as InputStream.read does. A read
    * error yields 0 instead.
    */
   private static int readByte() {
      int value = 0;

      try {
         value = dataStream.read();
      } catch (Exception e) {
      }

      return value;
   }

   private static void paintMap(Graphics graphics) {
      // A scroll request is consumed once. Only the first edge that matches is used, and it is
      // used only while no jump is pending (fadeState 0).
      if (scrollRequest == 1) {
         scrollRequest = 0;
         int playerScreenX = Actor.player.x + cameraX >> 4;
         int playerScreenY = Actor.player.y + cameraY >> 4;
         // In the normal state the player triggers a jump within 60 px of the left or right side
         // or in the top and bottom bands. The jump is 1120 (70 px) across or 1360 (85 px) down.
         if (edgeState == 0) {
            if (playerScreenX <= 60 && fadeState == 0) {
               dragDeltaX = 1120;
               fadeState = 1;
            } else if (playerScreenX >= 180 && fadeState == 0) {
               dragDeltaX = -1120;
               fadeState = 1;
            } else if (playerScreenY <= 99 && fadeState == 0) {
               dragDeltaY = 1360;
               fadeState = 1;
            } else if (playerScreenY >= 225 && fadeState == 0) {
               dragDeltaY = -1360;
               fadeState = 1;
            } else if (currentIndex == -1) {
               fadeState = 0;
            }
         } else if (playerScreenX <= 0 && fadeState == 0) {
            dragDeltaX = 1120;
            fadeState = 1;
            edgeState = 0;
         } else if (playerScreenX >= 240 && fadeState == 0) {
            dragDeltaX = -1120;
            fadeState = 1;
            edgeState = 0;
         } else if (playerScreenY <= 24 && fadeState == 0) {
            dragDeltaY = 1360;
            fadeState = 1;
            edgeState = 0;
         } else if (playerScreenY >= 300 && fadeState == 0) {
            dragDeltaY = -1360;
            fadeState = 1;
            edgeState = 0;
         } else if (currentIndex == -1) {
            fadeState = 0;
         }
      }

      if (fadeState == 1 || autoScroll == 1 || edgeBounce) {
         updateScroll();
      }

      offsetX = -(cameraX >> 4);
      offsetY = -(cameraY >> 4);
      // The buffer origin adds a per-delayTicks x,y pair from unitOffsets and moves up 24 px past
      // the banner.
      drawX = offsetX + unitOffsets[delayTicks << 1];
      drawY = offsetY + bannerHeight + unitOffsets[(delayTicks << 1) + 1] - 24;
      if (drawX != lastDrawX || drawY != lastDrawY || counters[0] == 3) {
         redrawNeeded = true;
      }

      int width = backgroundImage.getWidth();
      int height = backgroundImage.getHeight();
      // The background buffer wraps around; split it at the wrap point.
      int wrapX;
      // Java's % keeps the sign, so a negative result is moved into range. Width 256 with offsetX
      // -10 gives -10, then 246, which leaves restWidth 10.
      if ((wrapX = offsetX % width) < 0) {
         wrapX += width;
      }

      int wrapY;
      if ((wrapY = offsetY % height) < 0) {
         wrapY += height;
      }

      int restWidth = width - wrapX;
      int restHeight = height - wrapY;
      // The buffer is a ring: the piece at (wrapX, wrapY) holds the view's top-left. Each call
      // paints one quadrant at its buffer position with the matching view origin. Layer 0 is
      // tiles, layer 1 is actors on top.
      if (redrawNeeded) {
         try {
            for (int layer = 0; layer < 2; ++layer) {
               paintTileLayer(backgroundImage.getGraphics(), layer, drawX, drawY, restWidth, restHeight, wrapX, wrapY);
               paintTileLayer(backgroundImage.getGraphics(), layer, drawX + restWidth, drawY + restHeight, wrapX, wrapY, 0, 0);
               paintTileLayer(backgroundImage.getGraphics(), layer, drawX, drawY + restHeight, restWidth, wrapY, wrapX, 0);
               paintTileLayer(backgroundImage.getGraphics(), layer, drawX + restWidth, drawY, wrapX, restHeight, 0, wrapY);
               if (layer == 1) {
                  if (Actor.overlays[22] != null) {
                     Actor.overlays[22].update();
                  }

                  if (Actor.overlays[11] != null) {
                     Actor.overlays[11].update();
                  }
               }
            }

            lastDrawX = drawX;
            lastDrawY = drawY;
            redrawNeeded = false;
         } catch (Exception e) {
         }
      }

      if (hasOffset) {
         setClipRect(graphics, 0, bannerHeight, screenWidth, screenHeight);
      }

      // These four copies unwrap the ring. The buffer's top-left piece goes to the screen's
      // bottom-right, and the piece at (wrapX, wrapY) goes to screen (0, 0).
      drawClippedRegion(graphics, 0, 0, wrapX, wrapY, restWidth, restHeight);
      drawClippedRegion(graphics, 0, wrapY, wrapX, restHeight, restWidth, 0);
      drawClippedRegion(graphics, wrapX, 0, restWidth, wrapY, 0, restHeight);
      drawClippedRegion(graphics, wrapX, wrapY, restWidth, restHeight, 0, 0);
   }

   /**
    * Skips pieces that miss the current clip and trims the rest to a 240 by 300 screen. Anchor 20
    * is Graphics.TOP | Graphics.LEFT.
    */
   private static void drawClippedRegion(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
      int visibleX = graphics.getClipX();
      int visibleY = graphics.getClipY();
      int visibleWidth = graphics.getClipWidth();
      int visibleHeight = graphics.getClipHeight();
      if (destX + width >= visibleX && destY + height >= visibleY && destX < visibleX + visibleWidth && destY < visibleY + visibleHeight) {
         if (destX + width > 240) {
            width -= destX + width - 240;
         }

         if (destY + height > 300) {
            height -= destY + height - 300;
         }

         if (width > 0 && height > 0 && srcX >= 0 && srcY >= 0) {
            graphics.drawRegion(backgroundImage, srcX, srcY, width, height, 0, destX, destY, 20);
         }

      }
   }

   /**
    * Paints one layer into the rectangle (x, y, width, height) of the target, with (viewX, viewY)
    * as the map pixel at that rectangle's corner. The clip is recorded for drawImageClipped.
    */
   private static void paintTileLayer(Graphics graphics, int layer, int viewX, int viewY, int width, int height, int x, int y) {
      setClipRect(graphics, x, y, width, height);
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
      // The area grows by one tile width and 182 px down. Images hang upward from their base row,
      // so tiles based below or right of the rectangle can still reach into it.
      if (layer < 3) {
         height += 182;
         width += 44;
      }

      int spanWidth = width;
      int spanHeight = height;
      // Spans below one tile (44 by 22 px) are raised to one tile before the corners are mapped.
      if (spanWidth < 44) {
         spanWidth = 44;
      }

      if (spanHeight < 22) {
         spanHeight = 22;
      }

      if (layer == 0) {
         graphics.setColor(786504);
         graphics.fillRect(x, y, width, height);
      }

      // The actor layer returns early and never reaches the tile code. Bounds are in 1/16 pixel,
      // so they are shifted down and offset by the origin before the overlap test.
      if (layer == 1) {
         drawingActors = true;
         originX = x - viewX + unitOffsets[delayTicks << 1];
         originY = y - viewY + bannerHeight + unitOffsets[(delayTicks << 1) + 1] - 24;
         sortUnitsByDepth();

         for (int i = 0; i < counters[2]; ++i) {
            Actor actor;
            if ((actor = actors[actorIds[drawOrder[i]]]).kind == 1 && actor.mode != 1 && (counters[0] != 2 || actor.state == 0) && actor.state != 6) {
               int[] bounds = actor.getBounds();
               if (Actor.intersects((bounds[0] >> 4) + originX, (bounds[1] >> 4) + originY, (bounds[2] >> 4) + originX, (bounds[3] >> 4) + originY, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight())) {
                  actor.draw(graphics);
               }
            }
         }

         drawingActors = false;
         return;
      }

      // Map the four corners of the area to tile space and find each row's column range.
      tileToScreen(viewX, viewY, corner0);
      tileToScreen(viewX + spanWidth, viewY, corner1);
      tileToScreen(viewX + spanWidth, viewY + spanHeight, corner2);
      tileToScreen(viewX, viewY + spanHeight, corner3);
      corner0[0] >>= 8;
      corner0[1] >>= 8;
      corner1[0] >>= 8;
      corner1[1] >>= 8;
      corner2[0] >>= 8;
      corner2[1] >>= 8;
      corner3[0] >>= 8;
      corner3[1] >>= 8;
      int rowCount = corner3[1] - corner1[1] + 1;
      // Each slope is the change in column per row along one side of the view, in 8.8. The left
      // side runs corner1 to corner0 to corner3, and the right side runs corner1 to corner2 to
      // corner3.
      int leftUpperSlope = (corner0[0] - corner1[0] << 8) / (corner0[1] - corner1[1]);
      int rightUpperSlope = (corner2[0] - corner1[0] << 8) / (corner2[1] - corner1[1]);
      int leftLowerSlope = (corner3[0] - corner0[0] << 8) / (corner3[1] - corner0[1]);
      int rightLowerSlope = (corner3[0] - corner2[0] << 8) / (corner3[1] - corner2[1]);

      for (int row = 0; row < rowCount; ++row) {
         int tileRow;
         if ((tileRow = row + corner1[1]) < corner2[1]) {
            rightEdgeX[row] = (corner1[0] << 8) + (tileRow - corner1[1]) * rightUpperSlope;
         } else {
            rightEdgeX[row] = (corner2[0] << 8) + (tileRow - corner2[1]) * rightLowerSlope;
         }

         if (tileRow < corner0[1]) {
            leftEdgeX[row] = (corner1[0] << 8) + (tileRow - corner1[1]) * leftUpperSlope;
         } else {
            leftEdgeX[row] = (corner0[0] << 8) + (tileRow - corner0[1]) * leftLowerSlope;
         }
      }

      byte[] map = bufferE;
      // Isometric placement: a tile moves 22 px across per column-minus-row and 11 px down per
      // column-plus-row. The map is centred horizontally and starts 54 px down, the same constants
      // tileToScreen inverts.
      int mapCenterX = frameH * 44 / 2;
      int baseX = mapCenterX + (x - viewX - 22);
      int baseY = 54 + (y - viewY + 22);
      Image[][] frames = null;
      if (layer == 0) {
         frames = menu.frames;
      }

      // The second pass runs only for layer 0.
      for (int pass = 0; pass < 2 && (pass == 0 || layer == 0); ++pass) {
         for (int row = 0; row < rowCount; ++row) {
            int tileRow;
            if ((tileRow = corner1[1] + row) >= 0 && tileRow < frameH) {
               // One extra column on each side catches tiles that are only partly inside the
               // slanted edges.
               int firstColumn = (leftEdgeX[row] >> 8) - 1;
               int lastColumn = (rightEdgeX[row] >> 8) + 1;
               // Each map row is frameW bytes after a 2-byte header, and the low 4 bits hold the
               // cell type, with 0 meaning empty.
               int rowStart = 2 + tileRow * frameW;

               for (int column = firstColumn; column <= lastColumn; ++column) {
                  int cell;
                  if (column >= 0 && column < frameW && layer <= 2 && (cell = map[rowStart + column] & 15) > 0) {
                     int screenX = baseX + ((column - tileRow) * 44 >> 1);
                     int screenY = baseY + ((column + tileRow) * 22 >> 1);
                     int shiftCell;
                     if (layer == 0) {
                        shiftCell = cell;
                     } else {
                        shiftCell = bufferE[rowStart + column] & 15;
                     }

                     // Cell types whose cellHeights entry is 1 are drawn half a tile (22 px) to
                     // the right.
                     if (shiftCell > 0 && cellHeights[shiftCell - 1] == 1) {
                        screenX += 22;
                     }

                     --cell;
                     if (layer == 0) {
                        int frame;
                        // Cell type 3 is drawn in the first pass, all others in the second.
                        if ((cell == 3 && pass == 0 || cell != 3 && pass > 0) && (frame = cellFrameX[cell] & 255) != 255) {
                           Image image = frames[0][frame];
                           drawImageClipped(graphics, image, screenX, screenY - image.getHeight(), 20);
                           int rightCell;
                           // ctrlData holds 3 bytes per cell type. When this type's third byte is
                           // 2 and the right neighbour's is 1, the image is repeated one column
                           // step on, at +22 across and +11 down.
                           if (pass > 0 && (ctrlData[layoutBase + cell * 3 + 2] & 255) == 2 && column < frameW - 1
                                 && (rightCell = map[rowStart + column + 1] & 15) > 0
                                 && (ctrlData[layoutBase + (rightCell - 1) * 3 + 2] & 255) == 1) {
                              drawImageClipped(graphics, image, screenX + 22, screenY - image.getHeight() + 11, 20);
                           }
                        }
                     } else {
                        int frame;
                        if (layer == 1 && (frame = cellDestX[cell] & 255) != 255) {
                           Image image = frames[cellDestY[cell] & 255][frame];
                           drawImageClipped(graphics, image, screenX, screenY - image.getHeight() - cellWidths[cell], 20);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Draws only if the image overlaps the rectangle recorded by paintTileLayer. The overlap test
    * is inclusive on the low edges.
    */
   private static void drawImageClipped(Graphics graphics, Image image, int x, int y, int anchor) {
      int width = image.getWidth();
      int height = image.getHeight();
      int right = clipX + clipWidth;
      int bottom = clipY + clipHeight;
      if (x < right && x + width >= clipX && y < bottom && y + height >= clipY) {
         graphics.drawImage(image, x, y, 20);
      }

   }

   /**
    * Inverts the isometric placement into 8.8 tile coordinates, where 13824 is 54 << 8. For
    * example, with frameH 10 the pixel (242, 87) gives (0.5 + 1.5, 1.5 - 0.5), which is column 2
    * and row 1.
    */
   private static void tileToScreen(int x, int y, int[] out) {
      int centerX = frameH * 44 / 2 << 8;
      int fixedX = x << 8;
      int fixedY = y << 8;
      out[0] = (fixedX - centerX) / 44 + (fixedY - 13824) / 22;
      out[1] = (fixedY - 13824) / 22 - (fixedX - centerX) / 44;
   }

   /**
    * Rebuilds entry index from its bytes, first releasing any link it held. entryParamC gets the
    * offset where the next entry starts, which marks the end of this entry's data.
    */
   private static void loadObject(int index, boolean flagged) {
      releaseObject(index);
      activeFlags[index] = true;
      entryValues[index] = -1;
      entryParamA[index] = -1;
      entryParamC[index] = entryOffsets[index + 1];
      entryParamD[index] = 0;
      entryParamE[index] = 0;
      int position = entryOffsets[index] + 2;
      // Type 2 reads a little-endian 16-bit id and links the matching actor. Type 3 creates a new
      // Actor for the id and post-increments counters[0]. For example, an entry at offset 100 has
      // its id at bytes 102 and 103.
      switch (entryTypes[index]) {
      case 2: {
         short targetId = (short) ((entryData[position + 1] & 255) << 8 | entryData[position] & 255);
         position += 2;

         for (int i = 0; i < counters[3]; ++i) {
            // Every matching actor of kinds 1 to 4 gets command 22. If several actors match, the
            // last one stays linked.
            if (actors[i] != null && actors[i].id == targetId) {
               entryNodesA[index] = actors[i];
               if (actors[i].kind == 1 || actors[i].kind == 2 || actors[i].kind == 4 || actors[i].kind == 3) {
                  actors[i].sendCommand(22, -1, -1);
               }
            }
         }
         break;
      }
      case 3: {
         short targetId = (short) ((entryData[position + 1] & 255) << 8 | entryData[position] & 255);
         position += 2;
         entryNodesB[index] = new Actor(new int[]{2, index, 0, 0, 0, targetId, 0, 0, -1}, counters[0]++);
         break;
      }
      default:
         break;
      }

      // Two more bytes are skipped, so entryParamB points at the rest of the entry: 106 in the
      // example above.
      position += 2;
      entryParamB[index] = position;
      // Bit 2 of the subtype records the flag, and the other bits are left alone.
      if (flagged) {
         entrySubtypes[index] |= 2;
      } else {
         entrySubtypes[index] &= ~2;
      }
   }

   /**
    * Undoes loadObject. The linked actor gets command 23, and an actor of kind 3 is also reset.
    */
   private static void releaseObject(int index) {
      activeFlags[index] = false;
      Actor node;
      if ((node = entryNodesA[index]) != null) {
         node.sendCommand(23, -1, -1);
         if (node.kind == 3) {
            node.reset(0);
         }
      }

      entryNodesA[index] = null;
      entryNodesB[index] = null;
   }

   /**
    * Finds the slot with this id and starts its group of entries, returning false if no slot
    * matches. The group begins after the sizes of all earlier slots: sizes 3, 5, 2 and slot 2 give
    * entry 8.
    */
   static boolean startSequence(int slotId) {
      for (int slot = 0; slot < itemCount; ++slot) {
         if (actorSlots[slot] == slotId) {
            changeState(2);
            idMarked = true;
            if (defaultSprite == null) {
               defaultSprite = Actor.player;
            }

            defaultSprite = null;
            focusActor = null;
            Actor.spawnX = 0;
            Actor.spawnY = 0;
            int firstEntry = 0;

            for (int i = 0; i < slot; ++i) {
               firstEntry += itemCountPerGroup[i];
            }

            entryCursor = firstEntry;
            if (firstEntry == 43) {
               selectedSequence = entryCursor;
            } else {
               selectedSequence = -1;
            }

            // groupSize and entryCursor are kept for stopSequence, which releases the same range.
            groupSize = itemCountPerGroup[slot];

            for (int i = 0; i < groupSize; ++i) {
               loadObject(entryCursor + i, false);
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Reloads every entry of the slot's group with the flag bit set or cleared. entryCursor,
    * groupSize and the state are left as they are. Each entry is released and linked again, so its
    * actors get 23 then 22.
    */
   static void setSequenceFlags(int slotId, boolean flagged) {
      for (int slot = 0; slot < itemCount; ++slot) {
         if (actorSlots[slot] == slotId) {
            int firstEntry = 0;

            for (int i = 0; i < slot; ++i) {
               firstEntry += itemCountPerGroup[i];
            }

            for (int i = 0; i < itemCountPerGroup[slot]; ++i) {
               loadObject(firstEntry + i, flagged);
            }

            return;
         }
      }

   }

   /**
    * Must follow startSequence, since it releases the range that startSequence recorded in
    * entryCursor and groupSize.
    */
   private static void stopSequence() {
      Actor.player.sendCommand(23, -1, -1);

      for (int i = 0; i < groupSize; ++i) {
         releaseObject(entryCursor + i);
      }

      changeState(3);
      hasSave = false;
   }
}

/*
 * Runs a game screen's clock and its loading and title screen. addMillis moves the day clock
 * forward and applies hourly changes to four stat bytes; approachTarget calls it in 11-minute or
 * 1-minute steps until the clock reaches a target. advanceClock and formatTime derive values from
 * that clock without changing it. updateScreen is driven by a state number: 0 sets up a load for
 * eventArg, 1 runs load steps within a time budget, and 2 paints the background, the title panel
 * and the progress or prompt area.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static int screenWidth = 240;
   /**
    * These static fields are read through a null cast, which Java resolves at compile time, so no
    * NullPointerException is thrown; screenWidth is already 240 here because it is declared above.
    */
   public static int barRight = ((GameCanvas)null).screenWidth + ((GameCanvas)null).border;
   public static int barBottom = ((GameCanvas)null).viewHeight + ((GameCanvas)null).border + ((GameCanvas)null).topOffset;
   private static Random random = new Random();
   private static int lastIndex = 2;
   private static long frameTime = 0L;
   private static int columnCount = 4;
   private static byte[] buffer;
   private static byte[] actorTextData;
   private static byte[] attrBytes;
   private static byte[] auxTextData2;
   private static byte[] animData;
   public static int[] counters;
   private static int progress;
   private static int loadTotal;
   private static boolean flagOne;
   private static boolean flagTwo;
   private static boolean backgroundDrawn;
   private static boolean panelVisible;
   private static boolean flagThree;
   private static boolean[] dirtyFlags = null;
   private static Image backgroundImage = null;
   public static String[] labels;
   private static int flashMode;
   private static int flashTicks;
   private static int actionParamA;
   private static int actionParamB;
   private static int hourMarker;
   private static String lastText;
   private static int[] dayCounters;
   private static Sprite scenePainter;
   static boolean ready;
   private static String titleText;
   private static int randomOffset;
   private static boolean dirtyClock;
   public static byte[] gameVars;
   private static int[] cityOrder;
   private static long[] lastSync;
   private static Graphics screenGraphics;
   private static int inputFlags;
   public static int frameCounter2;
   private static Sprite font;
   public static int delayTicks;
   private static int compactValue;
   private static int clockMillis;
   private static int clockDays;
   private static int adjustedMillis;
   private static int adjustedDays;
   private static int playTime;
   private static int playTimeAlt;
   private static int targetMillis;
   private static int targetDays;
   private static boolean syncing;
   private static int eventArg;
   public static int inputMask;

   public static void syncTime() {
      // The slot is resynced when stayMinutes is not positive, when the slot was never synced
      // (-1), when Actor.y differs from the stored value, or when enough time has passed; for
      // example stayMinutes 10 and extraMinutes 5 need 900000 ms.
      if (lastSync != null && (Actor.stayMinutes <= 0 || lastSync[Actor.currentSlot] == -1L || cityOrder[Actor.currentSlot] != Actor.y || clockMillis - lastSync[Actor.currentSlot] >= (Actor.stayMinutes + Actor.extraMinutes) * 60000)) {
         runOpcode(161, Actor.x, -1, -1, -1);
         cityOrder[Actor.currentSlot] = Actor.y;
         lastSync[Actor.currentSlot] = (long)clockMillis;
      }

   }

   /**
    * Computes adjustedMillis/adjustedDays as the clock plus offset, and playTime/playTimeAlt as
    * that value plus six hours. Each sum wraps across midnight only once, so offset must lie
    * within one day; for example 82800000 plus 7200000 gives 3600000 on the next day, and then
    * playTime is 25200000.
    */
   private static void advanceClock(int offset) {
      int delta = offset;
      gameVars[70] = 1;
      gameVars[2118] = 1;
      adjustedMillis = clockMillis;
      adjustedDays = clockDays;
      adjustedMillis += delta;
      // The test is > rather than >=, so exactly 86400000 is kept as the end of the day, not
      // wrapped.
      if (adjustedMillis > 86400000) {
         adjustedMillis -= 86400000;
         ++adjustedDays;
      }

      if (adjustedMillis < 0) {
         adjustedMillis += 86400000;
         --adjustedDays;
      }

      int shift = 21600000;
      int step = 1;
      playTime = adjustedMillis;
      playTimeAlt = adjustedDays;
      playTime += shift;
      if (playTime > 86400000) {
         playTime -= 86400000;
         ++playTimeAlt;
      }

      if (playTime < 0) {
         playTime += 86400000;
         --playTimeAlt;
      }

   }

   private static void approachTarget() {
      // diff compares whole times in milliseconds, days included; because it is an absolute value,
      // each step below calls addMillis with a positive amount.
      int diff = Math.abs(targetMillis + targetDays * 86400000 - (clockMillis + clockDays * 86400000));
      if (syncing) {
         // With a 20-minute gap, one 11-minute step leaves 9 minutes, then 1-minute steps follow
         // until the gap is 60000 or less, and then the clock snaps to the target and syncing
         // ends.
         if (diff > 660000) {
            addMillis(660000);
         } else if (diff > 60000) {
            addMillis(60000);
         } else {
            clockMillis = targetMillis;
            clockDays = targetDays;
            syncing = false;
         }
      }
   }

   // Advances the game clock and applies the hourly stat changes.
   private static void addMillis(int amount) {
      clockMillis += amount;
      if (clockMillis > 86400000) {
         clockMillis -= 86400000;
         ++clockDays;
         // On a day rollover, gameVars[2051] values 2 and 4 step down to 1 and 3.
         if (gameVars[2051] == 2) {
            gameVars[2051] = 1;
         }

         if (gameVars[2051] == 4) {
            gameVars[2051] = 3;
         }
      }

      if (clockMillis < 0) {
         clockMillis += 86400000;
         --clockDays;
      }

      if (gameVars[2160] > 0) {
         int ticks = 0;
         if (counters[0] != 9) {
            // hourMarker latches, so the tick for reaching minute 0 counts once; the marker clears
            // from minute 1 on.
            if (clockMillis % 3600000 / 60000 == 0 && hourMarker == 0) {
               ++ticks;
               hourMarker = 1;
            } else if (hourMarker == 1 && clockMillis % 3600000 / 60000 >= 1) {
               hourMarker = 0;
            }

            // Adds the minute of the hour before this step to the minutes in the step; for example
            // 55 + 11 = 66 > 60 counts a crossing of the hour that the latch missed.
            int elapsedMinutes = (clockMillis - amount) % 3600000 / 60000 + amount % 3600000 / 60000;
            if (elapsedMinutes > 60) {
               ++ticks;
            }

            if (ticks > 0) {
               if (ticks > 5) {
                  ticks = 5;
               }

               // Each tick adds 2 to each of gameVars[34..37], capped at 5 ticks. Slot 36 gets one
               // more per tick when slot 37 is at least 70, and slot 35 gets one more when slot 34
               // is at least 70.
               int step = ticks;
               int gain35 = step * 2;
               int gain34 = step * 2;
               int gain36 = step * 2;
               int gain37 = step * 2;
               if (gameVars[37] >= 70) {
                  gain36 += step;
               }

               if (gameVars[34] >= 70) {
                  gain35 += step;
               }

               gameVars[35] += (byte)gain35;
               gameVars[34] += (byte)gain34;
               gameVars[36] += (byte)gain36;
               gameVars[37] += (byte)gain37;

               for(int i = 0; i < 4; ++i) {
                  // Values over 100 and negative values both become 100, and each result is
                  // mirrored into counters[18..21].
                  if (gameVars[i + 34] > 100) {
                     gameVars[i + 34] = 100;
                  } else if (gameVars[i + 34] < 0) {
                     gameVars[i + 34] = 100;
                  }

                  counters[i + 18] = gameVars[i + 34];
               }

               lastText = "";

               // The loop overwrites lastText, so the highest stat index at 70 or above decides
               // the string; it stays empty when none qualifies.
               for(int i = 0; i < 4; ++i) {
                  if (gameVars[i + 34] >= 70) {
                     lastText = readString(animData, i);
                  }
               }

               dayCounters[0] = 0;
               dayCounters[1] = 0;
               dayCounters[2] = 0;
               dayCounters[3] = 0;
            }
         }
      }

      // counters[31] holds the current 5-minute slot of the day, for example 3900000 / 300000 =
      // 13; each change of slot fires triggerEvent(0).
      if (counters[31] != clockMillis / 300000) {
         counters[31] = clockMillis / 300000;
         triggerEvent(0);
      }

   }

   // 12-hour clock text such as 9:05AM.
   public static String formatTime() {
      int millis = clockMillis;
      boolean suffix = false;
      // clockMillis can equal 86400000 exactly, because addMillis wraps only above it; this turns
      // that value into 12:00AM.
      if (millis >= 86400000) {
         millis = millis - 86400000;
      }

      if (millis >= 43200000) {
         millis -= 43200000;
         suffix = true;
      }

      // Example: 47100000 minus 43200000 is 3900000, which gives hour 1 and minute 5, so the text
      // is "1:05PM".
      int hour = millis / 3600000;
      millis -= hour * 3600000;

      int displayHour;
      displayHour = hour;
      if (hour == 0) {
         displayHour = 12;
      }

      int minute = millis / 60000;
      String result = (new StringBuffer()).append("").append(displayHour).append(":").append(minute < 10 ? "0" : "").append(minute).append(suffix ? "PM" : "AM").toString();
      return result;
   }

   public static boolean isValidKey(int key) {
      boolean isValid = true;
      // Returns true only for keys 10, 12, 13, 14, 16, 22, 26 and 31.
      if (key != 10 && key != 10 && key != 12 && key != 13 && key != 14 && key != 22 && key != 26 && key != 31 && key != 16) {
         isValid = false;
      }

      return isValid;
   }

   private static void updateScreen(int state) {
      switch(state) {
         case 0:
            flagOne = false;
            progress = -1;
            // eventArg selects the number of load steps (loadTotal) and whether the title panel
            // shows; the default case leaves loadTotal unchanged.
            switch(eventArg) {
               case 3:
                  backgroundImage = null;
                  panelVisible = false;
                  loadTotal = 3;
                  break;
               case 4:
                  loadTotal = 118;
                  // compactValue is used once: it replaces delayTicks and is then reset to -1.
                  if (compactValue != -1) {
                     delayTicks = compactValue;
                     compactValue = -1;
                  }

                  if ((delayTicks != 0 || gameVars[1853] != 0) && (delayTicks != 1 || gameVars[1801] != 0) && (delayTicks != 2 || gameVars[1806] == 7) && (delayTicks != 2 || gameVars[1804] != 0 || gameVars[1806] != 7) && (delayTicks != 1 || gameVars[1804] != 1) && (delayTicks != 4 || gameVars[1976] != 0) && (delayTicks != 2 || gameVars[2001] != 1) && (delayTicks != 1 || gameVars[1807] != 1) && (delayTicks != 4 || gameVars[1807] != 10) && delayTicks == 2) {
                     byte storedFlag = gameVars[2004];
                  }

                  panelVisible = true;
                  if (flashTicks == 1) {
                     panelVisible = true;
                  }
                  break;
               case 6:
                  panelVisible = false;
                  loadTotal = 2;
                  break;
               case 8:
                  backgroundImage = null;
                  panelVisible = false;
                  loadTotal = 3;
                  flashMode = 1;
                  break;
               case 101:
                  panelVisible = false;
                  loadTotal = 0;
                  break;
               default:
                  break;
            }

            flagTwo = true;
            backgroundDrawn = true;
            flagThree = true;
            random.nextInt();
            stopTrack();
            actionParamB = actionParamA;
            dirtyClock = false;
            ready = false;
            // Masking off the sign bit keeps the value non-negative, so randomOffset is 0..14 and
            // the title uses strings 50..64 of resource 54.
            randomOffset = (random.nextInt() & Integer.MAX_VALUE) % 15;
            closeResourceStream();
            titleText = readString(auxTextData2 = unpackResource(54, true), randomOffset + 50);
            auxTextData2 = null;
            break;
         case 1:
            if (flagOne) {
               if (panelVisible) {
                  // Once loading is done with the panel shown, initColors waits for any input bit
                  // in mask 262176; without the panel it starts at once.
                  if ((inputMask & 262176) > 0) {
                     initColors(eventArg, 0);
                  }
               } else {
                  initColors(eventArg, 0);
               }
            } else if (progress >= 0) {
               // One call runs at most loadTotal/3 + 1 steps, for example 40 of 118, and stops
               // early after 500 ms or once progress passes loadTotal - 5. The tail is therefore
               // done one step per call.
               int inc = progress + loadTotal / 3;
               long last = System.currentTimeMillis();
               long current = 0L;

               while(progress <= inc && progress < loadTotal && current < 500L) {
                  stepEvent(eventArg, 8);
                  if (!flagOne) {
                     ++progress;
                     if (progress >= loadTotal) {
                        flagOne = true;
                        System.gc();
                     }
                  }

                  if (progress > loadTotal - 5) {
                     break;
                  }

                  current = System.currentTimeMillis() - last;
                  // The absolute value keeps the 500 ms budget working if the system clock steps
                  // backwards.
                  if (current < 0L) {
                     current = -current;
                  }
               }
            } else {
               // The first call after state 0 only moves progress from -1 to 0, and a loadTotal of
               // zero or less finishes loading at once.
               progress = 0;
               if (loadTotal <= 0) {
                  flagOne = true;
               }
            }
            break;
         case 2:
            Graphics g = screenGraphics;
            if ((inputFlags & 2) == 0 && flagTwo) {
               setClipRect(g, 0, 0, 240, 300);
               // The full gradient and the framed title panel are each drawn once, because their
               // flags are cleared after painting; later frames repaint only the 100x100 area at
               // 70,200.
               if (backgroundDrawn && flagThree) {
                  drawGradientBar(g, 0, 0, 240, 300, 4489665, 1195369, true, 3);
                  backgroundDrawn = false;
               }

               if (panelVisible && flagThree) {
                  drawFramedRect(g, 4, 82, 232, 80, 0, 16777215);
                  font.setStyle(1);
                  font.drawWrappedText(g, titleText, 120, 122, 224, 3);
                  flagThree = false;
               }

               // When loading is done with the panel shown, that area shows prompt string 76, and
               // the break leaves the state switch.
               if (flagOne && panelVisible) {
                  setClipRect(g, 70, 200, 100, 100);
                  drawGradientBar(g, 0, 0, 240, 300, 4489665, 1195369, true, 3);
                  font.setStyle(0);
                  font.drawText(g, readString(buffer, 76), 120, 260, 1);
                  setClipRect(g, 0, 0, 240, 300);
                  break;
               }

               if (flagTwo) {
                  setClipRect(g, 70, 200, 100, 100);
                  drawGradientBar(g, 0, 0, 240, 300, 4489665, 1195369, true, 3);
                  // Otherwise that area shows animation frame frameCounter2 % 7 with string 74
                  // below it, and the clip is reset to the full 240x300 screen before the text is
                  // drawn.
                  scenePainter.drawFrame(g, 0, frameCounter2 % 7, 120, 210, 0, 0, 0);
                  setClipRect(g, 0, 0, 240, 300);
                  font.setStyle(0);
                  font.drawText(g, readRawString(buffer, 74), 120, 265, 1);
               }
            }
            break;
      }

   }

}

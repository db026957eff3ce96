/*
 * Draws the in-game dialogue choice list, the soft-key buttons, the audio option menu, a
 * three-page help dialog and the framed background on a 240x300 layout, and handles select in the
 * option menu. The methods share static state: initScreens holds the current screen id, the title
 * text id and selection indices, stateBytes holds the menu item count and cursor, and dirty gates
 * the dialog redraw. Most panels go through drawFramedRect, drawBorderedRect and drawGradientBar,
 * whose colors come from per-channel linear interpolation, and triangles come from drawWedge.
 * setupScreen should run before drawOptionList, because it sets stateBytes[3], the item count that
 * method reads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏核心 Canvas。
 *
 * 本部分包含：对话选项列表、软键、设置菜单、分页对话框的绘制，
 * 以及颜色混合、渐变条、三角形/箭头等绘制工具方法。
 */
public final class GameCanvas extends Canvas implements Runnable{
	public static int bannerHeight = 26;
	private static int screenWidth = 240;
	private static int screenHeight = 247;
	/**
	 * Computed once at class load from the default sizes, so later changes to screenWidth or
	 * screenHeight do not update it; totalHeight below adds the 26-pixel banner as well.
	 */
	public static int totalWidth = screenWidth + GameCanvas.slotHeight;
	public static int totalHeight = screenHeight + GameCanvas.slotHeight + bannerHeight;
	private static int bufferImmutable = 2;
	private static long frameTime = 0L;
	private static byte[] textData;
	private static byte[] currWorld;
	private static byte[] spritePalRGB;
	private static byte[] dataBuffer;
	private static byte[] dataO;
	private static byte[] dataP;
	private static byte[] dataQ;
	private static Image[] mainImage;
	private static byte[] stateBytes;
	public static int[] initScreens;
	private static int menuIndexA = 0;
	private static int[][] layoutTable;
	private static String[] itemNames = null;
	/**
	 * Title text id that itemNames was last built for; -1 forces a build on the first call.
	 */
	private static int lastSelection = -1;
	/**
	 * Fixed at class load; with bannerHeight 26 it is true, so drawItemList restores the clip to
	 * the area below the banner after drawing the speaker portrait.
	 */
	private static boolean hasOffset = bannerHeight > 0 || screenWidth != 240 || screenHeight != 300;
	public static Actor[] actorLauncher;
	private static Actor focusActor2;
	private static int[][] dialogEntries;
	public static String[] labels;
	private static int transMenuSpriteX;
	private static int lastSpriteId;
	private static int actorFrame;
	private static int showMode;
	private static int scrollOffset;
	private static boolean busy;
	private static boolean inMenu;
	public static byte[] gameVars;
	private static Graphics screenGraphics;
	public static int frameCounter;
	private static boolean dirty;
	private static int numObjectA;
	private static int animDelayCounter;
	public static byte[] actorData;
	private static Sprite font;
	private static Sprite font2;
	public static Sprite softKeySprite;
	private static Sprite transButtonSprites;
	private static int bitFlags;
	public static int difficulty;
	private static int darkBlueColor;
	private static int cyanColor;
	private static int navyColor;
	private static int paleBlueColor;
	private static int amberColor;
	private static int indigoColor;
	private static int skyBlueColor;
	private static int creamColor;
	private static int lightBlueColor;
	private static int blueColor;
	private static int mediumBlueColor;
	private static int deepBlueColor;
	private static int altShadowColor;
	private static int altFillColor;
	private static int altBorderColor;
	private static int orangeColor;
	private static boolean audioReady;

	/**
	 * Builds itemNames only when the title id initScreens[12] changes: slot 0 is the title and
	 * slot i+1 is the text of dialogEntries[i][0]. A new dialogEntries array with the same title
	 * id reuses the cached names.
	 */
	private static void drawItemList(Graphics g) {
		if (lastSelection != initScreens[12]) {
			itemNames = new String[dialogEntries.length + 1];
			itemNames[0] = readString(dataBuffer, initScreens[12]);

			for(int i = 0; i < dialogEntries.length; ++i) {
				itemNames[i + 1] = readString(dataBuffer, dialogEntries[i][0]);
			}
		}

		if (itemNames[0] == null) {
			return;
		}

		String title = itemNames[0];
		String wrapped = font.wrapText(title, 172);
		// The title block is at least three rows: 0 or 1 wrapped lines become 2 and then 3, and 3
		// lines become 4, leaving one spare row for the speaker header.
		int lineCount = countLines(wrapped);
		if (lineCount == 0) {
			lineCount++;
		}

		if (lineCount < 2) {
			lineCount++;
		}

		lineCount++;
		int centerY;
		// showMode picks the vertical anchor. For example, mode 0 with 5 options gives 92 + 2*21 =
		// 134, and mode 2 with 3 options gives 225 + 2*21 = 267.
		switch(showMode) {
		case 0:
			centerY = 92;
			if (dialogEntries.length > 3) {
				centerY += (dialogEntries.length - 3) * 21;
			}
			break;
		
		case 1:
			centerY = 37;
			break;
		
		case 2:
			centerY = 225;
			if (dialogEntries.length > 1) {
				centerY += (dialogEntries.length - 1) * 21;
			}
			break;
		
		default:
			centerY = 150;
		}

		// The panel starts half a title block above centerY and is (lineCount+1)*24 tall plus 34
		// per option, the same pitch rowY uses. For example, lineCount 3 with 2 options gives top
		// centerY-36 and height 164.
		drawPanel(g, 8, centerY - (lineCount * 24 >> 1), 224, (lineCount + 1) * 24 + dialogEntries.length * 34, null, null, -1, 16, 8);
		// A speaker header is drawn only when lastSpriteId is above -2: -1 shows the main actor,
		// and an index from 0 up shows that actorLauncher entry plus rating bars.
		if (lastSpriteId > -2) {
			labels[0].length();
			if (lastSpriteId != -1) {
				drawRatingBars(g, 154, centerY - (lineCount * 24 >> 1) - 15 + 20, initScreens[30], actorLauncher[lastSpriteId].properties[12]);
			}

			font.setStyle(0);
			font.drawString(g, labels[0], 41, centerY - (lineCount * 24 >> 1) - 7 + 3, 36);
			// Clips to a 33-pixel band above the panel so the portrait does not spill into it.
			setClipRect(g, 0, centerY - (lineCount * 24 >> 1) - 25, screenWidth, 33);
			if (lastSpriteId > -1) {
				if (actorLauncher[lastSpriteId].state == 4) {
					// actorData holds 201-byte records indexed by the actor's properties[12], and
					// byte 1 of that record is passed to draw; the actor is drawn only while its
					// state is 4.
					actorLauncher[lastSpriteId].draw(g, actorFrame, actorData[actorLauncher[lastSpriteId].properties[12] * 201 + 1], 23, centerY - (lineCount * 24 >> 1) - 7 + 42);
				}
			} else if (lastSpriteId == -1) {
				Actor.mainActor.draw(g, transMenuSpriteX, gameVars[0], 23, centerY - (lineCount * 24 >> 1) - 7 + 42);
			}

			if (hasOffset) {
				setClipRect(g, 0, bannerHeight, screenWidth, screenHeight);
			}
		}

		font.setStyle(1);
		font.drawText(g, wrapped, 34, centerY - (lineCount * 24 >> 1) + 7 + 20, 20);
		// Records the title id so later frames skip rebuilding itemNames.
		lastSelection = initScreens[12];
		// Option rows start 42 pixels below centerY and step by 34.
		int rowY = centerY + 17 + 25;
		
		for(int i = 0; i < dialogEntries.length; ++i) {
			int lines = font.getLineCount(itemNames[i + 1], 170);
			font.setStyle(1);
			// initScreens[13] is the highlighted option index.
			if (i == initScreens[13]) {
				if (lines > 1) {
					// 多行选项在选中时缓慢向上滚动，到底后从下方重新开始
					int scrollLimit = lines * 12;
					if (frameCounter % 4 == 0 && ++scrollOffset > scrollLimit) {
						scrollOffset = -scrollLimit * 2 / 3;
					}
				} else {
					scrollOffset = 0;
				}

				font.setStyle(1);
				drawPanelSimple(g, 17, rowY - 2 + 0, 206, 33, 8);
				drawBorderedRect(10600414, 10600414, 18, rowY - 1 + 0, 204, 31, 3, false);
				drawGradientBar(g, 17, rowY + 0, 206, 29, 14413307, 9942228, true, -1);
				// A 17-pixel-high clip shows about one line of the scrolling text; the next clip
				// restores the full 240x300 screen.
				setClipRect(g, 28, rowY + 10 - 2, 206, 17);
				font.drawInWidth(g, itemNames[i + 1], 28, rowY + 10 - scrollOffset + 0, 170, 20);
				setClipRect(g, 0, 0, 240, 300);
			} else {
				drawPanelSimple(g, 17, rowY - 2 + 0, 206, 33, 8);
				font.drawLineRange(g, itemNames[i + 1], 28, rowY + 10 + 0, 170, 20, 0, lines);
				if (lines > 1) {
					// Unselected options that wrap to more than one line get an ellipsis at x 198.
					font.drawString(g, "...", 198, rowY + 10 + 0, 20);
				}
			}

			rowY += 34;
		}

	}

	private static void drawHeader(Graphics g, int heading) {
		drawMenuList(g, textData, 2, heading, 8, true);
		// The right soft key (type 1) is added only when difficulty is 3 and the heading is not
		// 10.
		if (difficulty == 3 && heading != 10) {
			drawSoftKeys(g, 1);
		}

	}
	
	/**
	 * Clamps i into 0..iL, then moves each channel of c1 toward c2 by i/iL with truncating
	 * division, and sets the alpha byte to 255. For example, blue 0 toward 255 with i 1 and iL 2
	 * gives 127. An iL of 0 throws ArithmeticException.
	 */
	private static int blendColor(int c1, int c2, int i, int iL) {
		if (i < 0) {
			i = 0;
		}

		if (i > iL) {
			i = iL;
		}

		int red1 = c1 >> 16 & 255;
		int green1 = c1 >> 8 & 255;
		int blue1 = c1 & 255;
		int red2 = c2 >> 16 & 255;
		int green2 = c2 >> 8 & 255;
		int blue2 = c2 & 255;
		red1 += (red2 - red1) * i / iL;
		green1 += (green2 - green1) * i / iL;
		blue1 += (blue2 - blue1) * i / iL;
		return -16777216 + (red1 << 16) + (green1 << 8) + blue1;
	}

	private static void drawColorBar(int x, int y, int width, int height, int reduce, int fillColor, int borderColor) {
		drawBorderedRect(fillColor, borderColor, x, y, width, 86, 4, false);
	}

	private static void drawColorGradient(int x, int y, int w, int h, int c1, int c2, int reduce, boolean vertical, boolean forward) {
        // Paints 153 rows, y 42 to 194, between x 5 and 234 on screenGraphics; the last row uses i
        // 152, one step short of c2.
        for (int i = 0; i < 153; i++) {
            int topColor = blendColor(c1, c2, i, 153);
            screenGraphics.setColor(topColor);
            screenGraphics.drawLine(5, i + 42, 234, i + 42);
        }
    }

	private static void drawSoftKeys(Graphics g, int type) {
		// Nothing is drawn while busy, and the clip is left unchanged.
		if (busy) {
			return;
		}

		font.setStyle(0);
		switch(type) {
		case 0:
			transButtonSprites.drawFrame(g, 0, 15, 287, 0, 0, 0);
			break;
		
		case 1:
			transButtonSprites.drawFrame(g, 1, 225, 287, 0, 0, 0);
			break;
		
		case 2:
			// Text buttons are confined to the bottom strip, y 273 to 299. The left ones sit at x
			// 6 with text centred at 29, and the right ones at x 188 with text at 211.
			setClipRect(g, 0, 273, 240, 27);
			drawFramedRect(g, 6, 275, 46, 23, 12243688, 2965845);
			font.drawString(g, readString(textData, 12), 29, 286, 3);
			break;
		
		case 3:
			setClipRect(g, 0, 273, 240, 27);
			drawFramedRect(g, 188, 275, 46, 23, 12243688, 2965845);
			font.drawString(g, readString(textData, 1), 211, 286, 3);
			break;
		
		case 4:
			focusActor2.drawAt(g, 213, 299, 0, 0, 0);
			break;
		
		case 5:
			softKeySprite.drawFrame(g, 0, 213, 299, 0, 0, 0);
			break;
		
		case 6:
			transButtonSprites.drawFrame(g, 4, 20, 287, 0, 0, 0);
			break;
		
		case 7:
			setClipRect(g, 0, 273, 240, 27);
			drawFramedRect(g, 188, 275, 46, 23, 12243688, 2965845);
			font.drawString(g, readString(textData, 13), 211, 286, 3);
			break;
		
		case 8:
			setClipRect(g, 0, 273, 240, 27);
			drawFramedRect(g, 6, 275, 46, 23, 12243688, 2965845);
			font.drawString(g, readString(textData, 3), 29, 286, 3);
		}

		// Reached for every type, including unknown ones, so the full-screen clip is always
		// restored after drawing.
		setClipRect(g, 0, 0, 240, 300);
	}

	/**
	 * Directions 0 to 3 point up, right, down and left, and the apex goes to drawWedge first. For
	 * example, size 10, inset 2 and direction 0 at (50,50) give an apex at (50,46) and a base from
	 * (46,54) to (54,54).
	 */
	private static void drawTriangle(Graphics g, int x, int y, int size, int direction, int inset, int colour) {
		int length = size - inset;
		g.setColor(colour);
		switch(direction) {
		case 0:
			drawWedge(g, x, y - (length >> 1), x - (length >> 1), y + (length >> 1), x + (length >> 1), y + (length >> 1));
			break;
		
		case 1:
			drawWedge(g, x + (length >> 1), y, x - (length >> 1), y - (length >> 1), x - (length >> 1), y + (length >> 1));
			break;
		
		case 2:
			drawWedge(g, x, y + (length >> 1), x - (length >> 1), y - (length >> 1), x + (length >> 1), y - (length >> 1));
			break;
		
		case 3:
			drawWedge(g, x - (length >> 1), y, x + (length >> 1), y - (length >> 1), x + (length >> 1), y + (length >> 1));
		}

	}

	/**
	 * Fills a triangle whose base (x1,y1)-(x2,y2) is horizontal or vertical. It draws one line per
	 * row or column from the base toward the apex (x3,y3), placing each edge by truncating
	 * interpolation. Any other base draws nothing.
	 */
	private static void drawWedge(Graphics g, int x3, int y3, int x1, int y1, int x2, int y2) {
		if (y1 == y2) {
			int dir = -1;
			if (y3 - y1 > 0) {
				dir = 1;
			}

			g.drawLine(x1, y1, x2, y2);

			for(int row = y1; row != y3; row += dir) {
				g.drawLine((row - y1) * (x3 - x1) / (y3 - y1) + x1, row, (row - y2) * (x3 - x2) / (y3 - y2) + x2, row);
			}

			// The loop stops one step before the apex, so the apex pixel is plotted separately.
			g.drawLine(x3, y3, x3, y3);
		} else if (x1 == x2) {
			int dir = -1;
			if (x3 > x1) {
				dir = 1;
			}

			g.drawLine(x1, y1, x2, y2);

			for(int col = x1; col != x3; col += dir) {
				g.drawLine(col, (col - x1) * (y3 - y1) / (x3 - x1) + y1, col, (col - x2) * (y3 - y2) / (x3 - x2) + y2);
			}

			g.drawLine(x3, y3, x3, y3);
		}

	}

	private static void drawTitlePanel(Graphics g, int x, int y, int width, int height) {
		 drawFramedRect(g, 38, 138, 165, 22, 12243688, 2965845);
	}

	/**
	 * The style is chosen by borderColor's exact value: 2965845 gives a halo, a black frame and an
	 * inner fill; 1524850 gives a fill plus an inner gradient; any other value except -1 gives
	 * fill and border, with a gradient only for 12243688; -1 draws nothing.
	 */
	private static void drawFramedRect(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor) {
		if (borderColor == 2965845) {
			// A zero fillColor skips the one-pixel halo drawn outside the rectangle.
			if (fillColor != 0) {
				drawBorderedRect(fillColor, fillColor, x - 1, y - 1, width + 2, height + 2, 3, false);
			}

			drawBorderedRect(0, 0, x, y, width, height, 3, false);
			drawBorderedRect(borderColor, borderColor, x + 1, y + 1, width - 2, height - 2, 3, false);
			// Leaves g's current color at 1780800 for whatever the caller draws next.
			g.setColor(1780800);
		} else if (borderColor == 1524850) {
			// On difficulty 4 the fill stays inside the rectangle instead of growing by one pixel
			// on each side.
			if (difficulty == 4) {
				drawBorderedRect(fillColor, fillColor, x, y, width, height, 3, false);
			} else {
				drawBorderedRect(fillColor, fillColor, x - 1, y - 1, width + 2, height + 2, 3, false);
			}

			drawBorderedRect(borderColor, borderColor, x + 1, y + 1, width - 2, height - 2, 3, false);
			drawGradientBar(g, x + 1, y + 1, width - 2, height - 2, 4160441, 1524850, true, -1);
		} else if (borderColor != -1) {
			drawBorderedRect(fillColor, fillColor, x, y, width, height, 3, false);
			drawBorderedRect(borderColor, borderColor, x + 1, y + 1, width - 2, height - 2, 3, false);
			if (borderColor == 12243688) {
				drawGradientBar(g, x + 1, y + 1, width - 2, height - 2, 14413307, 9942228, true, -1);
			}
		}

	}

	private static void drawArrow(Graphics g, int x, int y, int size, int colour, int direction) {
		// Draws four lines of width 7, 5, 3 and 1, moving one pixel each time. For direction 0 at
		// (x,y), the tip ends at y-3.
		int step = 3;
		g.setColor(colour);
		switch(direction) {
		case 0:
			for(; step >= 0; --step) {
				g.drawLine(x - step, y, x + step, y);
				--y;
			}
			break;
		
		case 1:
			for(; step >= 0; --step) {
				g.drawLine(x, y - step, x, y + step);
				++x;
			}
			break;
		
		case 2:
			for(; step >= 0; --step) {
				g.drawLine(x - step, y, x + step, y);
				++y;
			}
			break;
		
		case 3:
			for(; step >= 0; --step) {
				g.drawLine(x, y - step, x, y + step);
				--x;
			}
		}

	}

	private static void setupScreen(boolean saving) {
		resetMenuState();
		// Item count: 6 when saving, otherwise 4, or 2 on screens 10, 22 and 26. Any difficulty
		// other than 4 overrides this with 4 or 3, depending on gameVars[2164].
		stateBytes[3] = (byte)(saving ? 6 : 4);
		if (initScreens[0] == 10 || initScreens[0] == 22 || initScreens[0] == 26) {
			stateBytes[3] = (byte)(saving ? 6 : 2);
		}

		if (difficulty != 4) {
			stateBytes[3] = (byte)(gameVars[2164] != 0 ? 4 : 3);
		}

		numObjectA = 1;
		animDelayCounter = 5;
		// Forces drawDialog to repaint on its next call.
		dirty = true;
	}

	private static void drawOptionList(Graphics g) {
		byte itemCount = stateBytes[3];
		int rows = 4;
		if (initScreens[0] == 22) {
			itemCount = 2;
			rows = 2;
		}

		drawMenuList(g, textData, itemCount, 25, 114, false);
		// Centres items of 28-pixel pitch around y 150; for example, 4 items start at 150 - 108/2
		// = 96.
		int startY = 150 - (itemCount * 28 - 4) / 2;
		if (difficulty != 4) {
		}

		for(int i = 0; i < rows; ++i) {
			int rowY = startY + i * 28;
			int textId = 121;
			switch(i) {
			case 0:
				// Only row 0 has a label, text 121 or 122 depending on audioReady; rows 1 to 3 set
				// -1 and are skipped.
				textId = audioReady ? 121 : 122;
				break;
			case 1:
				textId = -1;
				break;
			case 2:
			case 3:
				textId = -1;
				break;
			default:
				break;
			}

			if (textId > -1) {
				font2.drawString(g, readString(textData, textId), 169, rowY + 29, 3);
				// Selector wedges appear only when the cursor, stateBytes[1] + stateBytes[2], is
				// on this row and the row is below 2.
				if (stateBytes[1] + stateBytes[2] == i && i < 2) {
					g.setColor(15766544);
					// Apexes at x 143 and 195 point outward from bases at 149 and 189, bracketing
					// the label centred at x 169.
					drawWedge(g, 143, rowY + 12 + 20, 149, rowY + 8 + 20, 149, rowY + 15 + 20);
					drawWedge(g, 195, rowY + 12 + 20, 189, rowY + 8 + 20, 189, rowY + 15 + 20);
				}
			}
		}

	}

	private static void handleSelect() {
		// The same cursor sum that drawOptionList uses to place the wedges.
		int selection = stateBytes[1] + stateBytes[2];
		switch(selection) {
		case 0:
			if (!inMenu) {
				dirty = true;
				audioReady = !audioReady;
				// The audio flag is saved in gameVars[80] as 1 or 0, and turning it off stops the
				// current track.
				gameVars[80] = (byte)(audioReady ? 1 : 0);
				if (!audioReady) {
					stopTrack();
					return;
				}
			}
			break;
		
		case 1:
			if (inMenu) {
				resetMenuState();
				menuIndexA = 0;
				// Inside the menu, row 1 resets the menu state and page index before switching to
				// state 26.
				changeState(26);
				return;
			}
			break;

		case 5:
			// 4095 sets the low 12 bits of bitFlags.
			bitFlags = 4095;
			return;
		
		case 6:
			bitFlags = 4095;
			applySetting(98, 8);
			break;

		default:
			break;
		}
	}

	private static void drawDialog(Graphics g, boolean skipBackground) {
		// Draws only when dirty is set; the flag is not cleared here.
		if (dirty) {
			if (!skipBackground) {
				// Anchor 17 is HCENTER|TOP, so the image is centred on x 120.
				g.drawImage(mainImage[0], 120, 0, 17);
			}

			g.setColor(0);
			g.fillRect(22, 91, 196, 135);
			g.setColor(16777215);
			g.fillRect(23, 92, 194, 133);
			transButtonSprites.drawFrame(g, 2, 2, 150, 0, 0, 0);
			transButtonSprites.drawFrame(g, 3, 238, 150, 0, 0, 0);
			drawFramedRect(g, 25, 58, 190, 24, 12243688, 2965845);
			drawTitle(readString(textData, 116), 64);
			int pageCount = 3;
			String prefix = "";
			// Each page owns two text ids from 103, and the body uses the second: page 0 reads 104
			// and page 1 reads 106.
			int textIndex = 103 + (menuIndexA << 1);

			font.setStyle(1);
			font.drawText(g, font.wrapText(readString(textData, textIndex + 1), 140), 120, 150, 3);
			// Shows the page as "n / 3", with n starting at 1.
			font.drawText(g, font.wrapText(prefix + (menuIndexA + 1) + " / " + pageCount, 140), 120, 210, 3);
		}

	}

	private static void initColors(int difficulty) {
		darkBlueColor = 16512;
		cyanColor = 4718584;
		navyColor = 1390454;
		paleBlueColor = 14084602;
		amberColor = 16301056;
		indigoColor = 4739272;
		skyBlueColor = 5281000;
		creamColor = 16317656;
		lightBlueColor = 3327730;
		blueColor = 3637217;
		mediumBlueColor = 3171017;
		deepBlueColor = 2248381;
		altShadowColor = 16777215;
		altFillColor = 16175395;
		altBorderColor = 15771417;
		orangeColor = 15893554;
	}

	private static void drawGradientBox(Graphics g, int x, int y, int width, int height, int c1, int c2, boolean vertical, int step, int corner, boolean forward) {
		int length;
		if (vertical) {
			length = height;
		} else {
			length = width;
		}

		// Each channel steps by (c1-c2)/length, truncated. Adding the shifted steps to c2 stays
		// exact because every channel stays between its two end values. For example, red 200 over
		// 100 with length 26 steps by 3 and ends at 175. A length of 0 throws ArithmeticException.
		int redStep = ((c1 >> 16 & 255) - (c2 >> 16 & 255)) / length;
		int greenStep = ((c1 >> 8 & 255) - (c2 >> 8 & 255)) / length;
		int blueStep = ((c1 & 255) - (c2 & 255)) / length;

		for(int i = 0; i < length; ++i) {
			int offset;
			// Row i = 0 uses c2; forward puts it at the bottom or right edge, otherwise at the top
			// or left.
			if (forward) {
				offset = i;
			} else {
				offset = (length - 1) - i;
			}

			g.setColor(c2 + (i * redStep << 16) + (i * greenStep << 8) + i * blueStep);
			// 两端各 corner 行逐渐收窄，形成圆角
			int inset = corner;
			// The inset is the smaller of corner, i and length-1-i; with corner 2, the end rows
			// lose 2 pixels per side, the next rows lose 1, and middle rows are full size.
			if (i < corner) {
				inset = i;
			}

			if (i > length - corner - 1) {
				inset = length - i - 1;
			}

			if (vertical) {
				g.fillRect(x + (corner - inset), y + height - offset - 1, width - ((corner - inset) << 1), 1);
			} else {
				g.fillRect(x + width - offset - 1, y + (corner - inset), 1, height - ((corner - inset) << 1));
			}
		}

	}

	private static void drawGradientBar(Graphics g, int x, int y, int width, int height, int c1, int c2, boolean vertical, int bandSize) {
		// -1 means one-pixel bands.
		if (bandSize == -1) {
			bandSize = 1;
		}

		int bands;
		if (vertical) {
			bands = height / bandSize;
		} else {
			bands = width / bandSize;
		}

		// Like drawGradientBox, band 0 is c2 at the bottom or right edge. Leftover pixels stay
		// unpainted: in drawBackground, 242/5 gives 48 bands covering 240 rows, leaving the top 2
		// rows. Fewer pixels than bandSize throws ArithmeticException.
		int redStep = ((c1 >> 16 & 255) - (c2 >> 16 & 255)) / bands;
		int greenStep = ((c1 >> 8 & 255) - (c2 >> 8 & 255)) / bands;
		int blueStep = ((c1 & 255) - (c2 & 255)) / bands;

		for(int i = 0; i < bands; ++i) {
			g.setColor(c2 + (i * redStep << 16) + (i * greenStep << 8) + i * blueStep);
			if (vertical) {
				g.fillRect(x, y + height - i * bandSize - bandSize, width, bandSize);
			} else {
				g.fillRect(x + width - i * bandSize - bandSize, y, bandSize, height);
			}
		}

	}

	private static void drawBackground() {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 300);
		// The central panel covers y 30 to 271, between the side strips and above the 27-pixel
		// button strip at y 273.
		drawGradientBar(screenGraphics, 13, 30, 214, 300 - 30 - 28, 4160441, 1524850, true, 5);
		drawGradientBar(screenGraphics, 0, 0, 11, 272, 0, 1780800, false, -1);
		drawGradientBar(screenGraphics, 228, 0, 11, 272, 1780800, 0, false, -1);
		drawGradientBar(screenGraphics, 11, 0, 218, 29, 0, 1780800, true, -1);
		screenGraphics.setColor(1780800);
		screenGraphics.fillRect(13, 273, 80, 27);
		screenGraphics.fillRect(147, 273, 80, 27);
		screenGraphics.fillRect(94, 273, 52, 27);
		drawGradientBar(screenGraphics, 13, 273, 80, 6, 4545905, 1780800, true, -1);
		drawGradientBar(screenGraphics, 147, 273, 80, 6, 4545905, 1780800, true, -1);
		drawGradientBar(screenGraphics, 94, 273, 52, 6, 4545905, 1780800, true, -1);
		drawBorderedRect(0, 0, 107, 277, 25, 20, 3, false);
		drawBorderedRect(1780800, 1780800, 109, 279, 21, 16, 3, false);
		font.setStyle(0);
		// Anchor 17 centres label text id 1 horizontally at x 184.
		font.drawString(screenGraphics, readString(textData, 1), 184, 290, 17);
	}

	private static void drawArrowButtons() {
		// Index 0 is the top button, 1 the right, 2 the bottom and 3 the left; the selected one
		// gets the bright pair. The selection comes from initScreens[14] on screen 5 and from
		// initScreens[9] otherwise, and must be 0 to 3.
		int[] topColors = new int[]{6787316, 6787316, 6787316, 6787316};
		int[] bottomColors = new int[]{10730740, 10730740, 10730740, 10730740};
		if (initScreens[0] == 5) {
			topColors[initScreens[14]] = 14413307;
			bottomColors[initScreens[14]] = 9942228;
		} else {
			topColors[initScreens[9]] = 14413307;
			bottomColors[initScreens[9]] = 9942228;
		}

		// Each button is a black box with corner 3, offset slightly from the coloured box with
		// corner 2 drawn on top of it.
		drawGradientBox(screenGraphics, 30, 124, 24, 26, 0, 0, true, -1, 3, false);
		drawGradientBox(screenGraphics, 29, 122, 26, 26, topColors[0], bottomColors[0], true, -1, 2, true);
		drawGradientBox(screenGraphics, 30, 170, 24, 26, 0, 0, true, -1, 3, false);
		drawGradientBox(screenGraphics, 29, 172, 26, 26, topColors[2], bottomColors[2], true, -1, 2, false);
		drawGradientBox(screenGraphics, 6, 148, 26, 24, 0, 0, false, -1, 3, false);
		drawGradientBox(screenGraphics, 4, 147, 26, 26, topColors[3], bottomColors[3], false, -1, 2, true);
		drawGradientBox(screenGraphics, 50, 148, 26, 24, 0, 0, false, -1, 3, false);
		drawGradientBox(screenGraphics, 52, 147, 26, 26, topColors[1], bottomColors[1], false, -1, 2, false);
	}

}

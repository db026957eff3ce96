/*
 * Paints the game's menus, HUD strips, dialog boxes and choice panels onto a MIDP Graphics object,
 * and updates the shared menu, turn and score state that drives them. Every method is static and
 * works through public fields of GameCanvas, Actor and GameFlow: menuState holds the cursor row,
 * scroll offset, item count and column, gameState and gameFlags hold game progress, and
 * needsRedraw, menuDirty and uiFlags gate what is repainted each frame. Input helpers such as
 * handleMenuKeys, moveCursor and handleSelection change menuState, and the draw methods read it
 * back on the next frame. drawFramedBox, fillTriangle and blendColor are the low-level primitives
 * the larger screens are built from.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuPainter
{
	/**
	 * Draws the help page frame with the current page text and page counter.
	 * 
	 * @param g The graphics object to draw with.
	 * @param flag When false the background image is drawn first.
	 */
	public static void drawPageFrame(Graphics g, boolean flag)
	{
		// Nothing is drawn unless some other code has set needsRedraw; this method never clears
		// the flag, so it repaints on every frame until that flag is reset elsewhere.
		if(GameCanvas.needsRedraw)
		{
			// A caller that has already painted the background passes true to skip the image;
			// anchor 17 is Graphics.TOP|Graphics.HCENTER, so the image is centred on x 120.
			if(!flag)
				g.drawImage(GameCanvas.images[0],120,0,17);	
				
				
			//page frame
			g.setColor(0);
			// The black 196x136 rectangle at (22,142) is covered by a 194x134 white (0xFFFFFF) one
			// at (23,143), leaving a one-pixel black outline on all four sides.
			g.fillRect(11 * 2,71 * 2,98 * 2,68 * 2);
			g.setColor(16777215);
			g.fillRect(11 * 2 + 1,71 * 2 + 1,97 * 2,67 * 2);
			
			// Panel frames 2 and 3 sit at x 2 and x 238 on the same row y 191, one at each side of
			// the page.
			GameCanvas.panelSprite.drawFrame(g,2,2,191,0,0,0);
			GameCanvas.panelSprite.drawFrame(g,3,119 * 2,191,0,0,0);
		
			// Fill 2965845 takes drawFramedBox's first branch, so this 190x24 title box gets an
			// outer border of 12243688 around a one-pixel black ring.
			drawFramedBox(g,25,110,95*2,24,12243688,2965845);
	
			GameCanvas.applyStringSetting(GameCanvas.readPackedString(GameCanvas.stringData,116), 116);
			// Each page uses a pair of string slots from 103, and the body text is read from b+1:
			// page 0 reads string 104, page 1 reads 106 and page 2 reads 108.
			int b = 103+ (GameCanvas.pageIndex<<1);
			
			
			
			GameCanvas.font.setStyle(1);
			// The body is wrapped to 140 pixels and drawn at (120,206) with anchor 3, the same
			// anchor the page counter uses below.
			GameCanvas.font.drawWrapped(g, GameCanvas.font.wrapText(GameCanvas.readPackedString(GameCanvas.stringData,b+1), 140), 60*2, 103*2, 3);
			
						
			// The page total is the literal 3, so pageIndex 0 prints "1 / 3"; nothing here limits
			// pageIndex to 0–2, and a larger value reads strings past 108.
			GameCanvas.font.drawWrapped(g,
					GameCanvas.font.wrapText(""+(GameCanvas.pageIndex+1)+" / "+3, 140),
					60*2, 133*2,3);
		}
	}
	/** Handles selection in the current menu state. */
	public static void handleSelection(){
		// The cursor row menuState[1] plus the scroll offset menuState[2] gives the absolute item
		// index; items 2, 3, 4 and anything above 6 do nothing here.
		switch(GameCanvas.menuState[1] + GameCanvas.menuState[2]){
		
		case 0: //toggle sound
			// The sound row acts only while inputLocked is false, whereas item 1 acts only while
			// it is true, so the two rows answer opposite states of the same flag.
			if(!GameCanvas.inputLocked){
				GameCanvas.needsRedraw = true;
				GameCanvas.soundOn = !GameCanvas.soundOn;
				// The new setting is mirrored into gameFlags[80] as 1 or 0, so it is kept together
				// with the other byte flags.
				GameCanvas.gameFlags[80] = (byte)(GameCanvas.soundOn? 1:0);
			if(!GameCanvas.soundOn){
					// Turning sound off stops music at once; turning it on does not restart
					// anything here.
					GameCanvas.stopMusic();
					}
				}
			break;
			
		case 1:
			if(GameCanvas.inputLocked){
					// The cursor is cleared and the help page set back to the first page before
					// the screen change, so the help screen always opens on page 1.
					resetCursor();
					GameCanvas.pageIndex = 0;
					GameFlow.changeScreen(26);
				}
			break;
			
		case 5:
			// 4095 sets the low twelve bits of actionMask; item 6 does the same and also plays
			// effect 98 with argument 8.
			GameCanvas.actionMask = 4095;
			break;
			
		case 6:
			GameCanvas.actionMask = 4095;
			EffectPlayer.playEffect(98,8);
			break;
		}
	}
	
	/** Draws the text and graphics of the menu screen, depending on the menu state. */
	public static void drawOptionRows(Graphics g){
		byte b1;
		byte b2;
		
		// b1 is how many rows drawMenuList lays out and b2 how many rows this method checks for
		// value labels; in game state 22 both are forced to 2.
		b1 = GameCanvas.menuState[3];
		b2 = 4;
		if(GameCanvas.gameState[0] == 22)
			{
				b1 = 2;
				b2 = 2;
			}
		// Title string 25 and items from string 114, with menuBox false: since the title index is
		// neither 0 nor 22, drawMenuList draws the item labels at x-30 with anchor 6.
		drawMenuList(g,GameCanvas.stringData,b1,25,114,false);
		
		byte b3 = 0;
		
		//Set starting Y for Menu
		int c=151 - (((b1*28 - 4)/2));
		
		if(GameCanvas.platformType != 4)
			c += b3;
		
		// Row positions repeat drawMenuList's centring formula (151 minus half of b1*28-4), so the
		// value labels line up with its rows; for b1 = 4 the first row is at y 97.
		for(int j=0;j<b2;j++)			
		{
			// Labels go at d+39, the same offset drawMenuList uses for its item text, so each
			// value sits on its own row.
			int d = c + j * (28);		//Y Coordinate for DrawLine Routines.
			int e = 121;
				switch(j){
				case 0: 	//Sound Option
					// Only row 0 has a value: string 121 while sound is on and 122 while it is
					// off; rows 1 to 3 set e to -1 and draw nothing.
					e = GameCanvas.soundOn? 121:122;
					break;
				case 1:
					e = -1;
					break;
				case 2:
				case 3:
					e = -1;
					break;
				} 
			// Value labels are centred at x 160, to the right of the item labels drawn at x 90.
			if(e > -1){	GameCanvas.smallFont.drawString(g,GameCanvas.readPackedString(GameCanvas.stringData,e),160,d+39,3);
			
				/* Draw Arrows beside the selected row */
				if(GameCanvas.menuState[1] + GameCanvas.menuState[2] == j){
					// The selection test uses the absolute index like handleSelection, and since
					// only row 0 ever has a label the arrows appear only beside the sound value.
					if(j < 2){
						g.setColor(15766544);
						// Each call has its apex outside a vertical base six pixels away: the left
						// triangle's apex at x 134 points left, the right one's at x 186 points
						// right, framing the value at x 160.
						fillTriangle(g,134,d+12+30,140,d+8+30,140,d+15+30);
						fillTriangle(g,186,d+12+30,180,d+8+30,180,d+15+30);
						}
					}
				}
			}		
		}
		
	/* Set Menu State */
	public static void enterMenu(boolean flag){
		// resetCursor zeroes menuState[1] to [6] first, so the item count set below starts from a
		// cleared cursor and scroll.
		resetCursor();
		// menuState[3] is the item count read by drawMenuList and handleMenuKeys; flag selects 6
		// items, otherwise 4, or 2 in game states 10, 22 and 26.
		GameCanvas.menuState[3] = flag ? (byte) 6 : (byte) 4;
		
		if(GameCanvas.gameState[0] == 10 || 
				GameCanvas.gameState[0] == 22 || 
				GameCanvas.gameState[0] == 26)
			GameCanvas.menuState[3] = flag ? (byte) 6 : (byte) 2;
		
		// On every platform except type 4 this overrides both earlier choices, even when flag is
		// true: 4 items when gameFlags[2164] is non-zero, else 3, matching drawMenuList, which
		// skips item 23 when that flag is 0.
		if(GameCanvas.platformType != 4)
			GameCanvas.menuState[3] = (byte)(GameCanvas.gameFlags[2164]!=0 ? 4 : 3);
		
		GameCanvas.transitionStep = 1;
		GameCanvas.transitionTarget = 5;
		GameCanvas.needsRedraw = true;
	}
	
	/**
	 * Draws a small solid arrow in one of four possible orientations at the given x-y coordinates.
	 * 
	 * @param g The Graphics object to draw with.
	 * @param x The x-coordinate of the arrow.
	 * @param y The y-coordinate of the arrow.
	 * @param size Unused; the arrow is always drawn with four lines.
	 * @param color The color to draw in.
	 * @param orientation The orientation of the arrow, with possible values from 0 to 3 representing
	 * 		up, right, down, or left, respectively. No error handling is performed, so
	 * 		invalid values will result in nothing being drawn.
	 */
	public static void drawArrow(Graphics g, int x, int y, int size, int color, int orientation) {
		g.setColor(color);
		switch(orientation) {
			case 0: //up arrow
				// Each pass draws a horizontal line of half-width i at the current y and then
				// moves y up one pixel, so rows 7, 5, 3 and 1 pixels wide stack upward with the
				// tip at y-3.
				for (int i = 3; i >= 0; i--) {
					g.drawLine(x - i, y, x + i, y--);
				}
				break;
			case 1:  //right arrow
				for (int i = 3; i >= 0; i--) {
					g.drawLine(x, y - i, x++, y + i);
				}
			break;
			case 2: //down arrow
				// Mirror of the up arrow: y increases each pass, so the tip ends at y+3.
				for (int i = 3; i >= 0; i--) {
					g.drawLine(x - i, y, x + i, y++);
				}
			break;
			case 3: //left arrow
				// Mirror of the right arrow: x decreases each pass, so the tip ends at x-3.
				for (int i = 3; i >= 0; i--) {
					g.drawLine(x, y - i, x--, y + i);
				}
			break;
		}
	}


	/**
	 * Draws a rectangle with a border. A fill of 2965845 draws the box inside a
	 * black frame (and an outer border if the border is not 0) and leaves the
	 * color set to 1780800. Fills of 1524850 and 12243688 add a gradient. A
	 * fill of -1 draws nothing.
	 * 
	 * @param g
	 *            The Graphics object to draw with.
	 * @param x
	 *            The x-coordinate of the top-left corner of the rectangle.
	 * @param y
	 *            The y-coordinate of the top-left corner of the rectangle.
	 * @param width
	 *            The width of the rectangle.
	 * @param height
	 *            The height of the rectangle.
	 * @param border
	 *            The color of the outer border of the rectangle.
	 * @param fill
	 *            The color to fill the inside of the rectangle.
	 * 
	 */
	public static void drawFramedBox(Graphics g, int x, int y, int width,
			int height, int border, int fill) {
		// The outer border is one pixel larger on every side, the black layer matches the box, and
		// the fill is inset one pixel, so a one-pixel black ring separates border and fill; a
		// border of 0 skips the outer layer.
		if (fill == 2965845) {
			if (border != 0) GameCanvas.fillRect(border, border, x - 1, y - 1, width + 2, height + 2, 3, false);
			GameCanvas.fillRect(0, 0, x, y, width, height, 3, false);
			GameCanvas.fillRect(fill, fill, x + 1, y + 1, width - 2, height - 2, 3, false);
			g.setColor(1780800);
		} else if (fill == 1524850) {
			// On platform type 4 the border is drawn at the box's own size instead of one pixel
			// outside, so there it shows only as the one-pixel ring the inset fill leaves.
			if (GameCanvas.platformType != 4) GameCanvas.fillRect(border, border, x - 1, y - 1, width + 2, height + 2, 3, false);
			else GameCanvas.fillRect(border, border, x, y, width, height, 3, false);
			GameCanvas.fillRect(fill, fill, x + 1, y + 1, width - 2, height - 2, 3, false);
			// The gradient covers the same inset area as the fill, running between 4160441 and
			// 1524850.
			GameCanvas.drawGradientBox(g, x + 1, y + 1, width - 2, height - 2, 4160441, 1524850, true, -1);
		} else if (fill != -1) {
			// For any other fill the border is drawn at the box's own size and the fill inset by
			// one pixel, so the border becomes a one-pixel frame; only fill 12243688 also receives
			// a gradient.
			GameCanvas.fillRect(border, border, x, y, width, height, 3, false);
			GameCanvas.fillRect(fill, fill, x + 1, y + 1, width - 2, height - 2, 3, false);
			if (fill == 12243688)
				GameCanvas.drawGradientBox(g, x + 1, y + 1, width - 2, height - 2, 14413307, 9942228, true, -1);
		}
	}

	/** Fills a triangle with its apex at (x1,y1) and a horizontal or vertical base from (x2,y2) to (x3,y3). */
	private static void fillTriangle(Graphics g,int x1,int y1,int x2,int y2,int x3,int y3)
	{
		// Only triangles whose base is exactly horizontal or exactly vertical are filled; any
		// other shape draws nothing.
		if(y2 == y3)
		{
			int k = -1;
			// k steps from the base row toward the apex; the loop stops before the apex row, which
			// is plotted separately as a single pixel.
			if(y1 - y2 > 0) k = 1;
			g.drawLine(x2,y2,x3,y3);
			// If the apex lies on the base line the loop never runs, so the divisions by y1-y2 and
			// y1-y3 are never reached with a zero divisor.
			for(int l = y2; l != y1; l += k)
			{
				// Each span's ends come from linear interpolation along the two edges, with Java
				// integer division truncating toward zero.
				int d3 = (l - y2) * (x1 - x2) / (y1 - y2) + x2;
				int e3 = (l - y3) * (x1 - x3) / (y1 - y3) + x3;
				g.drawLine(d3,l,e3,l);
			}

			g.drawLine(x1,y1,x1,y1);
		} else if(x2 == x3)
		{
			int i1 = -1;
			if(x1 > x2) i1 = 1;
			g.drawLine(x2,y2,x3,y3);
			// Example: apex (134,50) and base (140,46)-(140,53) give i1 = -1; at column 137 the
			// top is (-3)*4/(-6)+46 = 48 and the bottom (-3)*(-3)/(-6)+53 = 52, so a line from y
			// 48 to 52 is drawn.
			for(int i2 = x2; i2 != x1; i2 += i1)
			{
				int l2 = (i2 - x2) * (y1 - y2) / (x1 - x2) + y2;
				int i3 = (i2 - x3) * (y1 - y3) / (x1 - x3) + y3;
				g.drawLine(i2,l2,i2,i3);
			}

			g.drawLine(x1,y1,x1,y1);
		}
	}

	/* Draws a filled triangle arrow.
	 * x, y center of the arrow
	 * size minus inset gives the arrow extent
	 * orientation: 0=up 1=right 2=down 3=left*/
	public static void drawTriangleArrow(Graphics g, int x, int y, int size, int orientation, int inset, int color){
		// The triangle spans p>>1 pixels each way from (x,y); for size 9 and inset 4, p is 5 and
		// the half extent 2, so orientation 3 puts the apex at (x-2,y) and the base at x+2 from
		// y-2 to y+2.
		int p = size-inset;

		g.setColor(color);

		switch(orientation){
		case 0:
			fillTriangle(g,x,y-(p>>1),x-(p>>1),y+(p>>1),x+(p>>1),y+(p>>1));

			break;
			
		case 1:
			fillTriangle(g,x+(p>>1),y,x-(p>>1),y-(p>>1),x-(p>>1),y+(p>>1));

			break;
			
		case 2:
			fillTriangle(g,x,y+(p>>1),x-(p>>1),y-(p>>1),x+(p>>1),y-(p>>1));

			break;
			
		case 3:
			fillTriangle(g,x-(p>>1),y,x+(p>>1),y-(p>>1),x+(p>>1),y+(p>>1));	

			break;
		}
	}
	
	/**
	 * Draws a dialog panel at the bottom of the screen.
	 * 
	 * @param g The Graphics object to draw with.
	 * @param panelType The type of panel to draw, from 0 to 8.
	 */
	public static void drawDialogPanel(Graphics g, int panelType) {
		// With hidePanel set the method returns at once, which also skips the drawClipBox call at
		// the end.
		if(GameCanvas.hidePanel)
			return;
		GameCanvas.font.setStyle(0);
        // Cases 2, 3, 7 and 8 share a layout in the strip from y 275: a 46x23 framed box at x 4 or
        // 190 with its label centred 23 pixels in, at x 27 or 213 and y 288; they differ only in
        // the string shown.
        switch(panelType) {
        	case 0: //panel left aligned
	    		GameCanvas.panelSprite.drawFrame(g,0,15,289,0,0,0);
        		break;
        	case 1: //panel right aligned
	    		GameCanvas.panelSprite.drawFrame(g,1,225,289,0,0,0);
        		break;
        	case 2: //square button left aligned
    			// drawClipBox is given the bottom strip before the button is drawn and is set back
    			// to the full 240x302 area at the end.
    			GameCanvas.drawClipBox(g,0,275,240,27);
    			drawFramedBox(g,4,277,23*2,23,12243688,2965845);
        		GameCanvas.font.drawString(g,GameCanvas.readPackedString(GameCanvas.stringData, 12),27,288,Graphics.HCENTER|Graphics.VCENTER);
        		break;
        	case 3: //square button right aligned
    			GameCanvas.drawClipBox(g,0,275,240,27);
    			drawFramedBox(g,190,277,23*2,23,12243688,2965845);
        		GameCanvas.font.drawString(g,GameCanvas.readPackedString(GameCanvas.stringData, 1),213,288,Graphics.HCENTER|Graphics.VCENTER);
        		break;
        	case 4:
        		GameCanvas.buttonSprite.draw(g,213,301,0,0,0);
        		break;
        	case 5:
	    		GameCanvas.iconSprite.drawFrame(g,0,213,301,0,0,0);
        		break;
        	case 6:
	    		GameCanvas.panelSprite.drawFrame(g,4,20,289,0,0,0);
        		break;
        	case 7: //square button right aligned
	    		GameCanvas.drawClipBox(g,0,275,240,27);
	    		drawFramedBox(g,190,277,23*2,23,12243688,2965845);
        		GameCanvas.font.drawString(g,GameCanvas.readPackedString(GameCanvas.stringData,13),213,288,Graphics.HCENTER|Graphics.VCENTER);
        		break;
        	case 8: //square button left aligned
    			GameCanvas.drawClipBox(g,0,275,240,27);
    			drawFramedBox(g,4,277,23*2,23,12243688,2965845);
        		GameCanvas.font.drawString(g,GameCanvas.readPackedString(GameCanvas.stringData,3),27,288,Graphics.HCENTER|Graphics.VCENTER);
        		break;
        }
        
		// Every case that returns normally ends here, so the drawClipBox region is always set back
		// to the full 240x302 screen after a panel.
		GameCanvas.drawClipBox(g,0,0,240,302);
	
	}
	
	/**
	 * Fills a box of height 86 with the given colors.
	 * 
	 * @param i
	 *            Left x position of the box.
	 * @param j
	 *            Top y position of the box.
	 * @param k
	 *            Box width
	 * @param l
	 *            Unused.
	 * @param c
	 *            Unused.
	 * @param d
	 *            First color.
	 * @param e
	 *            Second color.
	 */
	public static void drawButtonBox(int i, int j, int k, int l, int c, int d, int e) {
		// The height is always 86, l and c are not read, and the style argument is 4 where this
		// file's other fillRect calls pass 3.
		GameCanvas.fillRect(d, e, i, j, k, 86, 4, false);
		return;
	}

	/**
	 * Blend two colors.
	 * 
	 * @param aARGB32
	 *            A Color in RGB format.
	 * @param bARGB32
	 *            B Color in RGB format.
	 * @param c
	 *            Current Steps.
	 * @param cS
	 *            Max Steps.
	 * @return The blended color, fully opaque.
	 */
	public static int blendColor(int aARGB32, int bARGB32, int c, int cS) {
		// c is clamped to 0..cS; cS must not be 0, since the division below would then throw
		// ArithmeticException.
		if (c < 0)
			c = 0;
		if (c > cS)
			c = cS;

		// Only the low 24 bits of each color are read, so any alpha in the inputs is dropped.
		int aR = (aARGB32 >> 16) & 0xFF;
		int aG = (aARGB32 >> 8) & 0xFF;
		int aB = (aARGB32 >> 0) & 0xFF;
		int bR = (bARGB32 >> 16) & 0xFF;
		int bG = (bARGB32 >> 8) & 0xFF;
		int bB = (bARGB32 >> 0) & 0xFF;

		// Blending Formula: a + (b-a)*c/cS
		aR = aR + ((bR - aR) * c / cS);
		// Example: black (0x000000) toward white (0xFFFFFF) at c = 2, cS = 5 gives 0 + 255*2/5 =
		// 102 per channel, or 0xFF666666.
		aG = aG + ((bG - aG) * c / cS);
		aB = aB + ((bB - aB) * c / cS);
		// -16777216 is 0xFF000000, so the result always has full alpha.
		return -16777216 + (aR << 16) + (aG << 8) + (aB << 0);
	}

	/**
	 * Draws a two-item text list starting at the given string index.
	 * 
	 * @param g The Graphics object to draw with.
	 * @param x The offset of the list title in the string data.
	 */
	public static void drawTextList(Graphics g, int x) {
		// Two items starting at string 8 plus the scroll offset; menuBox true gives the
		// left-labelled rows and the right-aligned text for the selected row.
		drawMenuList(g, GameCanvas.stringData, 2, x, 8, true);
		// Only platform type 3 adds the right panel, and not when the list title is string 10.
		if(GameCanvas.platformType == 3) {
	        if(x != 10)
	        	drawDialogPanel(g,1); //panel right aligned
		}
		return;
	}
	
	/**
	 * Prepares and draws the main screen dialog header and menu.
	 * 
	 * @param g The Graphics object to draw with.
	 */
	public static void drawMainScreen(Graphics g) {
		// Get labels if we have new guide text header
		if (GameCanvas.lastLabelIndex != GameCanvas.gameState[12]) {
			// Labels are read again only when the header index gameState[12] differs from
			// lastLabelIndex, which is updated after drawing, so the strings stay cached between
			// frames; itemLabels needs room for one entry more than menuItems.
			GameCanvas.itemLabels[0] = GameCanvas.readPackedString(GameCanvas.labelData,
					GameCanvas.gameState[12]);
			for (int i = 0; i < GameCanvas.menuItems.length; i++) {
				GameCanvas.itemLabels[i + 1] = GameCanvas.readPackedString(GameCanvas.labelData,
						GameCanvas.menuItems[i][0]);
			}
		}

		// If the header could not be read nothing is drawn, and lastLabelIndex stays unchanged, so
		// the labels are read again on the next call.
		if (GameCanvas.itemLabels[0] == null) {
			return;
		}

		String headerText = GameCanvas.itemLabels[0];
		// The header is wrapped to 172 pixels before its lines are counted.
		headerText = GameCanvas.font.wrapText(headerText, 172);
		int headerLines = GameFlow.countLines(headerText);
		// At least two header lines are reserved and one more is added: 0 or 1 wrapped lines give
		// 3, while 4 lines give 5.
		if (headerLines == 0) {
			headerLines += 1;
		}
		if (headerLines < 2) {
			headerLines += 1;
		}
		headerLines += 1;
		// Layout modes other than 0 to 2 keep y 151; mode 0 starts at 92 and moves down 21 pixels
		// per item beyond three, mode 2 starts at 226 and moves 21 per item beyond one, so three
		// items give 268.
		int box_y = 151;
		switch (GameCanvas.layoutMode) {
		case 0:
			box_y = 92;
			if (GameCanvas.menuItems.length > 3)
				box_y += (GameCanvas.menuItems.length - 3) * 21;
			break;
		case 1:
			box_y = 37;
			break;
		case 2:
			box_y = 226;
			if (GameCanvas.menuItems.length > 1)
				box_y += (GameCanvas.menuItems.length - 1) * 21;
			break;
		}
		// The top is box_y minus half the header height and the height holds headerLines+1 rows of
		// 24 plus 34 per item, minus 10; for 3 header lines, 2 items and box_y 92 that is a top of
		// 56 and a height of 154.
		GameCanvas.drawDialogBox(g, 4 + 4, box_y - ((headerLines * 24) >> 1), 224, ((headerLines + 1) * 24) + GameCanvas.menuItems.length * 34 - 10, null, null, -1, 16, 8);

		// Draw an icon and a character name if needed
		if (GameCanvas.selectedItem > -2) {
			GameCanvas.headerText[0].length();
			// selectedItem -1 stands for the hero and values from 0 index actors; only an actor
			// gets the HP bar, drawn with gameState[30] as the amount and its stats[12] as the id.
			if (GameCanvas.selectedItem != -1) drawHpBar(g, 77 * 2, box_y - ((headerLines * 24) >> 1) - 15 + 20, GameCanvas.gameState[30], GameCanvas.actors[GameCanvas.selectedItem].stats[12]);
			GameCanvas.font.setStyle(0);
			GameCanvas.font.drawString(g, GameCanvas.headerText[0], 8 + 33, box_y - ((headerLines * 24) >> 1) - 7 + 2, 36);
			GameCanvas.drawClipBox(g, 0, box_y - ((headerLines * 24) >> 1) - 25, GameCanvas.headerY, 24 + 9);
			if (GameCanvas.selectedItem > -1) {
				// Only kind 4 actors get a portrait, with the frame taken from their pathTable
				// row: each id owns 201 entries, and entry 1 of that row is used.
				if (GameCanvas.actors[GameCanvas.selectedItem].kind == 4) {
					GameCanvas.actors[GameCanvas.selectedItem].drawPortrait(g, GameCanvas.actorFrame,
						 GameCanvas.pathTable[(GameCanvas.actors[GameCanvas.selectedItem].stats[12]*201) + 1], 21 + 2, box_y - ((headerLines * 24) >> 1) - 7 + 42);
			}
			} else {
				// show hero portrait
				if (GameCanvas.selectedItem == -1) {
					Actor.hero.drawPortrait(g, GameCanvas.portraitId, GameCanvas.gameFlags[0], 21 + 2, box_y - ((headerLines * 24) >> 1) - 7 + 42);
				}
			}
			if (GameCanvas.showExtra) {
				GameCanvas.drawClipBox(g, 0, GameCanvas.scrollY, GameCanvas.headerY, GameCanvas.bannerH);
			}
		}

		// Draw and animate main-menu guide text
		int scrollLimit;
		GameCanvas.font.setStyle(1);
		// The header is drawn 24 pixels below the dialog top (7+17) at x 34, after the speaker
		// area, so it is painted over any portrait that overlaps it.
		GameCanvas.font.drawWrapped(g, headerText, 34, box_y - ((headerLines * 24) >> 1) + 7 + 17, 20);
		GameCanvas.lastLabelIndex = GameCanvas.gameState[12];

		// Draw Menu Items
		int c = box_y + 17 + 25 - 10;
		// The first row starts 32 pixels below box_y and each item takes 34 pixels, advanced at
		// the end of the loop.
		for (int i = 0; i < GameCanvas.menuItems.length; i++) {
			// Labels are measured at 170 pixels, the same width used when they are drawn.
			int numLines = GameCanvas.font.countLines(GameCanvas.itemLabels[i + 1], 170);
			GameCanvas.font.setStyle(1);
			// gameState[13] is the index of the selected item; only that row gets the highlight
			// and the scrolling.
			if (i == GameCanvas.gameState[13]) {
				// Scroll long text entries and reset scrollx when index changed
				if (numLines > 1) {
					// A multi-line selected label scrolls one pixel every fourth frame; past
					// numLines*12 it jumps back to minus two thirds of that limit, so with 3 lines
					// it goes from 37 to -72/3 = -24 and re-enters from below.
					scrollLimit = numLines * 12;
					if ((GameCanvas.frameCount % 4) == 0 && ++GameCanvas.scrollOffset > (scrollLimit)) {
						GameCanvas.scrollOffset = ((-scrollLimit << 1) / 3);
					}
				} else {
					// scrollOffset is shared by all rows and is zeroed whenever the selected label
					// fits on one line.
					GameCanvas.scrollOffset = 0;
				}
				// Select Box
				GameCanvas.font.setStyle(1);
				// The highlight is built in three layers: the box, a 204x31 fill one pixel inside
				// it, then a gradient over 206x29.
				GameCanvas.drawBox(g, 17, (c - 2 + 0), 206, 33, 8);
				GameCanvas.fillRect(10600414, 10600414, 18, (c - 1 + 0), 204, 31, 3, false);
				GameCanvas.drawGradientBox(g, 17, c + 0, 206, 29, 14413307, 9942228, true, -1);
				// Text
				GameCanvas.drawClipBox(g, 28, c + 10 - 2, 206, 17);
				GameCanvas.font.drawClipped(g, GameCanvas.itemLabels[i + 1], 28, c + 10 - GameCanvas.scrollOffset + 0, 170, 20);
				GameCanvas.drawClipBox(g, 0, 0, 240, 302);
			} else {
				GameCanvas.drawBox(g, 17, c - 2 + 0, 206, 33, 8);
				// Unselected rows draw their label in the 170-pixel column and add "..." at x 198
				// whenever it wraps to more than one line.
				GameCanvas.font.drawLines(g, GameCanvas.itemLabels[i + 1], 28, c + 10 + 0, 170,
						 20, 0, numLines);
				if (numLines > 1) {
					GameCanvas.font.drawString(g, "...", 198, c + 10 + 0, 20);
				}
			}
			c += 34;
		}

		return;
	}

	/**
	 * Draws the top and bottom bars of the play screen.
	 * 
	 * @param g
	 *            The Graphics object to draw with.
	 */
	public static void drawBottomBar(Graphics g, boolean flag) {
		/* Bottom Bar */
		GameCanvas.drawBottomBar(g,0,275,240,302);
		// Top Bar
		GameCanvas.drawTopBar(g,0,0,240,26);
	}

	/**
	 * Draws the score bar of the play screen.
	 * 
	 * @param g
	 *            The Graphics object to draw with.
	 */
	public static void drawStatusPanel(Graphics g) {
		// The device name is read twice per change: once to compare, once to store; a change sets
		// uiFlags[3] so the name box below is drawn again.
		if (GameCanvas.lastDevice == null || !GameCanvas.lastDevice.equals(GameFlow.readDeviceName())) {
			GameCanvas.lastDevice = GameFlow.readDeviceName();
			GameCanvas.uiFlags[3] = true;
		}

		// Animation (gradual) if score changed
		if (!GameCanvas.isInteractiveKey(GameCanvas.gameState[0])) {
			// The score only animates while gameState[0] is not an interactive state: it moves 11
			// per frame while more than 11 away, then by 1, so 0 toward 25 shows 11, 22, 23, 24,
			// 25.
			if (GameCanvas.displayedScore < GameCanvas.targetScore) {
				if (Math.abs(GameCanvas.targetScore - GameCanvas.displayedScore) > 11) {
					GameCanvas.displayedScore += 11;
				} else {
					GameCanvas.displayedScore++;
				}
				GameCanvas.needsRedraw = true;
			} else if (GameCanvas.displayedScore > GameCanvas.targetScore) {
				if (Math.abs(GameCanvas.targetScore - GameCanvas.displayedScore) > 11) {
					GameCanvas.displayedScore -= 11;
				} else {
					GameCanvas.displayedScore--;
				}
				GameCanvas.needsRedraw = true;
			}
		}

		

		// Screen Changes?
		if (GameCanvas.needsRedraw) {
			// The top bar covers y 0 to 26, the same area as the name box, so a repaint of the
			// bars also sets uiFlags[3] to draw the name on top again.
			drawBottomBar(g, true);
				// Score
				GameCanvas.font.setStyle(0);
				GameCanvas.spriteAtlas.drawFrame(g,0,4<<1,5,0,0,0);
				GameCanvas.font.drawString(g,"_" + GameCanvas.displayedScore + "_",9<<1,12,Graphics.LEFT|Graphics.VCENTER);
				GameCanvas.font.setStyle(1);
			GameCanvas.uiFlags[3] = true;
		}

		if (GameCanvas.uiFlags[3]) {
			// uiFlags[3] is cleared once the name is drawn, so the box is painted once per change
			// instead of every frame.
			GameCanvas.drawClipBox(g, 97, 1, 46, 24);
			drawFramedBox(g,95,1,50,24,12243688,2965845);
			GameCanvas.font.setStyle(0);
			GameCanvas.font.drawString(g,"_" + GameFlow.readDeviceName() + "_",120,12,Graphics.HCENTER|Graphics.VCENTER);
			GameCanvas.uiFlags[3] = false;
			GameCanvas.drawClipBox(g, 0, 0, 240, 302);
		}
	}
	
	/**
	 * Draws a framed panel with an optional inner highlighted panel.
	 * 
	 * @param g The Graphics object to draw with.
	 * @param x1 Unused.
	 * @param y The y-coordinate of the top of the panel.
	 * @param width The width the panel sizes are derived from.
	 * @param hFull Unused.
	 * @param fillWhite True to also draw the inner gradient panel.
	 */
	public static void drawFramedPanel(Graphics g, int x1, int y, int width, int hFull, boolean fillWhite) {
		// x is always 62 for the outer panel and 66 for the inner one, x1 and hFull are not read;
		// each layer is black with a fill one pixel inside it.
		GameCanvas.fillRect(0, 0, 62, y+2, width-4, 24, 3, false);
		GameCanvas.fillRect(15661055, 15661055, 63, y+3, width-6, 22, 3, false);
		// The inner panel is 12 pixels narrower than width, and its gradient covers 20 of its 24
		// rows, starting two pixels below its top.
		if(fillWhite){
			GameCanvas.fillRect(0, 0, 66, y+2, width-12, 24, 3, false);
			GameCanvas.fillRect(10600414, 10600414, 67, y+3, width-14, 22, 3, false);
			GameCanvas.drawGradientBox(g,66,y+4,width-12,20,14413307,9942228,true,-1);
			GameCanvas.drawClipBox(g, 0, 0, 240, 302);
		}
	 }
	
	/**
	 * Draws a button box and sets the color for its text.
	 * 
	 * @param g The Graphics object to draw with.
	 * @param i Left x position.
	 * @param j Top y position.
	 * @param k Width.
	 * @param l Height.
	 * @param si Color scheme (0 to 2).
	 */
	public static void drawButton(Graphics g, int i, int j, int k, int l, int si)
	{
		// The A colors are kept for any scheme other than 0 to 2; scheme 2 uses 12243688 for both
		// fill and border.
		int c = GameCanvas.buttonFillA;
		int d = GameCanvas.buttonBorderA;
		int e = GameCanvas.buttonTextA;
		switch (si) {
		case 0:
			c = GameCanvas.buttonFillB;
			d = GameCanvas.buttonBorderB;
			e = GameCanvas.buttonTextB;
			break;
		case 1:
			c = GameCanvas.buttonFillC;
			d = GameCanvas.buttonBorderC;
			e = GameCanvas.buttonTextC;
			break;
		case 2:
			c = 12243688;
			d = c;
			e = GameCanvas.buttonTextD;
			break;
		}

		// animate color-change
		if (GameCanvas.uiFlags[8]) {
			// frameCount%10 is folded into a 10-frame triangle wave, so frames 0 to 9 give
			// 0,1,2,3,4,5,4,3,2,1 and the fill reaches the text color on frame 5.
			int cx = GameCanvas.frameCount % 10;
			if (cx > 4) {
				cx = 10 - cx;
			}
			g.setColor(blendColor(c, e, cx, 5));
		} else {
			g.setColor(c);
		}

		// draw the actual button box with border
		if(k != 100){
			// Only 140-wide buttons also get a framed box over their middle four fifths: at x 62
			// it starts at 62+28 = 90 and is 112 wide; every other width gets the frame alone.
			if(k == 140){
				drawButtonFrame(g,i,j,k,l);
				drawFramedBox(g,i+(k/5),j,(k<<2)/5,l,-1,2965845);
				} else {
					drawButtonFrame(g,i,j,k,l);
					}
				}
		else drawButtonFrame(g,i,j,k,l);

		// ending the button box color animation
		if (GameCanvas.uiFlags[8]) {
			int cx = GameCanvas.frameCount % 10;
			if (cx > 4) {
				cx = 10 - cx;
			}
			// After drawing, the color is left at the border value, or while animating at the
			// border blended toward the fill with the same wave, for whatever the caller draws
			// next.
			g.setColor(blendColor(d, c, cx, 5));
		} else {
			g.setColor(d);
		}
	}

	/**
	 * All buttons share the frame colors 6787316 and 10730740; position and size are passed
	 * through as given.
	 */
	private static void drawButtonFrame(Graphics g, int i, int j, int k, int l) {
		GameCanvas.drawButtonFrame(g,i,j,k,l,6787316,10730740,true,-1,3,true);
	}

	/**
	 * Draws the two-option selection screen with color swatches and the hero portrait.
	 * 
	 * @param g The Graphics object to draw with.
	 */
	public static void drawSequencePuzzle(Graphics g){
		// statsBuf is allocated again on every call; entries 2 and 3 hold gameFlags[5] and [7] (05
		// and 07 are octal literals with the same values) and select each row's palette swatch as
		// paletteTable[statsBuf[j+2]].
		GameCanvas.statsBuf = new int[5];
		GameCanvas.statsBuf[2] = GameCanvas.gameFlags[05];
		GameCanvas.statsBuf[3] = GameCanvas.gameFlags[07];
		// menuReady is set on each call; resetState is where it is cleared.
		GameCanvas.menuReady = true;

		if (GameCanvas.needsRedraw) {
			// background frame
			drawBottomBar(g, false);

			// Title
			GameCanvas.font.setStyle(0);
			GameCanvas.font.drawString(g, GameCanvas.readPackedString(GameCanvas.menuText, 22), 118, 10, 1);
		}

		// background
		if (GameCanvas.menuMode == 0 || GameCanvas.needsRedraw) {
			// The large background box is drawn only on frames that need a full redraw, whatever
			// menuMode is.
			if (GameCanvas.needsRedraw) {
				drawFramedBox(g, 4, 56 + (2 * 28), 232, 110, 0, 15661055);
			}
		}
		// The header strip and its text are drawn on every frame, so the animated icon below is
		// painted over fresh content each time.
		drawFramedBox(g, 4, 77, 232, 28, 0, 12243688);
		GameCanvas.font.setStyle(1);
		GameCanvas.font.drawString(g, GameCanvas.readResourceString(GameCanvas.stringData, 169), 4 + 3, 77 + 10, 20);
		if(GameCanvas.menuMode == 0) {
			// While menuMode is 0 the icon switches between frames 7 and 8 every 6 frames.
			GameCanvas.iconSprite.drawFrame(g, 7 + (GameCanvas.frameCount / 6) % 2, 232, (77 + 22) + GameCanvas.iconSprite.getFrameHeight(1) - 8, 0, 0, 0);
		}

		String[] buttonKey = {
			GameCanvas.readPackedString(GameCanvas.stringData, 172),
			GameCanvas.readPackedString(GameCanvas.stringData, 131)
		};
		GameCanvas.font.setStyle(1);
		// The arrows bob by a value from waveOffsets chosen by frameCount%8, so that table needs
		// at least eight entries.
		int tmpArrowDelta = GameCanvas.waveOffsets[(GameCanvas.frameCount%8)];
		// Row j is 26 pixels below row j-1, from y 139.
		for (int j = 0; j < 2; j++) {
			// Selection Arrows Animation
			if(GameCanvas.menuMode == 0) {
				drawTriangleArrow(g, 195, 90 + tmpArrowDelta, 3, 0, 7, 15766544); //up arrow
			} else {
				// Outside menuMode 0 the area at (186,128) is first filled with the background
				// color so the previous bobbing arrow leaves no trace.
				g.setColor(15661055);
				g.fillRect(186, 128, 17, 9);
				drawTriangleArrow(g, 195, 130 + tmpArrowDelta, 3, 2, 7, 15766544); //down arrow
			}

			// Field Frame
			g.setColor(4486908);
			// menuMode 1 and 2 select rows 0 and 1; the selected row gets a 224x22 bar and two
			// arrows that move outward as the offset grows.
			if (GameCanvas.menuMode > 0 && (GameCanvas.menuMode-1) == j) {
				g.fillRect(7, 139 + (j * 26), 224, 22);
				// Size 9 with inset 4 gives a half extent of 2, so the left arrow's tip is at x
				// 171 minus the offset and the right arrow's at 219 plus it.
				drawTriangleArrow(g, 173 - tmpArrowDelta, (139 + (j * 26)) + (02+9), 9, 3, 4, 15766544); //left arrow
				drawTriangleArrow(g, 217 + tmpArrowDelta, (139 + (j * 26)) + (02+9), 9, 1, 4, 15766544); //right arrow
			}

			// Selected Color
			drawBorderedRect(g, 181, 143 + (j * 26), 28, 16, GameCanvas.paletteTable[GameCanvas.statsBuf[j + 2]][1] & 0xFFFFFF);

			// Field Strings
			GameCanvas.font.drawString(g, buttonKey[j], 14, (139 + (j * 26)) + 11, 6);
		}

		/* Dialog Panels */
		GameCanvas.drawSpotlight();
		// The hero portrait is drawn at (118,193) after drawSpotlight and before the two bottom
		// panels.
		Actor.hero.drawPortrait(g, GameCanvas.portraitIndex, GameCanvas.gameFlags[0], 118, 193);
		drawDialogPanel(g,0); 	//panel left aligned
		drawDialogPanel(g,1);	//panel right aligned	
	}
	/**
	 * Loads the hero's body part models from a save record. The parts that are applied
	 * depend on the given selector: 0 applies all parts, 1 the middle parts and 2 only the last part.
	 * 
	 * @param chapter Selects which parts are applied.
	 * @param lastSaveList The save record; index 0 selects between the two model sets.
	 */
	public static void loadPlayerState(int chapter, byte[] lastSaveList) {
		// Byte 0 of the save record picks one of two id ranges: 0 uses bases 36, 42, 48 and 54,
		// anything else 60, 65, 70 and 75.
		final byte gender = lastSaveList[0];
				
		// s1 adds byte 2 and s4 adds byte 6 to their bases; s2 and s3 add the pair of statBase
		// entries at 2 * byte 4, e.g. byte 4 = 3 with byte 0 = 0 gives 42 + statBaseA[6] and 48 +
		// statBaseA[7].
		int s1 = (gender == 0 ? 36 : 60) + lastSaveList[2], 
			s2 = 0, s3 =0, s4 = 0;
	
		//Load Player Characteristics
		s2 = (gender == 0 ? 42 : 65) + (gender==0?
				GameCanvas.statBaseA[lastSaveList[4]<<1]:
				GameCanvas.statBaseB[lastSaveList[4]<<1]) 
				;
		
		s3 = (gender == 0 ? 48 : 70) + (gender==0? 
				GameCanvas.statBaseA[(lastSaveList[4]<<1)+1]:
				GameCanvas.statBaseB[(lastSaveList[4]<<1)+1]) 
				;
	
		s4 = (gender == 0 ? 54 : 75) + lastSaveList[6];
		
		// The saved stats are loaded into the hero before any part is applied, and the chosen
		// parts then write their save bytes over stats 2 to 7.
		Actor.hero.loadStats(lastSaveList, 0);
	
		switch(chapter)
		{
		// Case 0 has no break and falls into case 2, so selector 0 applies s1, s2, s3 and s4,
		// selector 1 only s2 and s3, selector 2 only s4, and any other value none.
		case 0:
			Actor.applyStat(s1);
			
			Actor.hero.stats[2] = GameCanvas.gameFlags[2] = lastSaveList[2];
			Actor.hero.stats[3] = GameCanvas.gameFlags[3] = lastSaveList[3];
			
			// heroStats records the ids applied, and clearUnusedCache keeps every cache entry
			// whose id is in heroStats[0] to [4].
			GameCanvas.heroStats[0] = s1;
			
			Actor.applyStat(s2);
			Actor.applyStat(s3);
			
			// The chained assignment writes the save byte into both the hero's stats and
			// gameFlags.
			Actor.hero.stats[4] = GameCanvas.gameFlags[4] = lastSaveList[4];
			Actor.hero.stats[5] = GameCanvas.gameFlags[5] = lastSaveList[5];
			
			GameCanvas.heroStats[1] = s2;
			GameCanvas.heroStats[2] = s3;
			
		case 2:
			Actor.applyStat(s4);
			
			Actor.hero.stats[6] = GameCanvas.gameFlags[6] = lastSaveList[6];
			Actor.hero.stats[7] = GameCanvas.gameFlags[7] = lastSaveList[7];
			GameCanvas.heroStats[3] = s4;
			break;
		
		case 1:
			Actor.applyStat(s2);
			Actor.applyStat(s3);
			
			Actor.hero.stats[4] = GameCanvas.gameFlags[4] = lastSaveList[4];
			Actor.hero.stats[5] = GameCanvas.gameFlags[5] = lastSaveList[5];
			
			GameCanvas.heroStats[1] = s2;
			GameCanvas.heroStats[2] = s3;
			break;
		}
		// resetPlayerState runs for every selector, including values that matched no case.
		GameCanvas.resetPlayerState();
	}

	/**
	 * Clears memory used by any cached models with ids that are not in heroStats.
	 */
	public static void clearUnusedCache() {
		// Cache ids 30 to 109 are scanned; an entry is released unless flagsB marks it or it
		// equals one of heroStats[0] to [4].
		for(int i = 30; i < 110; i++) {
			if(!GameCanvas.flagsB[i] && GameCanvas.heroStats[0] != i && GameCanvas.heroStats[1] != i && GameCanvas.heroStats[2] != i
					&& GameCanvas.heroStats[3] != i && GameCanvas.heroStats[4] != i && Actor.actorCache[i] != null)
				Actor.actorCache[i] = null;
		}
		// System.gc is called only once, after all entries are released.
		System.gc();
	}

	/**
	 * Resets the prepared variables for level player models.
	 */
	public static void resetState() {
		Actor.hasFocus = false;
		// Chunk data and the two caches are released, and the menu mode and state counter start
		// again from 0.
		GameCanvas.chunkCache = null;
		GameCanvas.chunkTable = null;
		GameCanvas.chunkData = null;
		GameCanvas.menuReady = false;
		// Unless skipInit is set, all four hero parts are reloaded before clearUnusedCache, so the
		// ids just recorded in heroStats are the ones kept.
		if(!GameCanvas.skipInit)
			loadPlayerState(0, GameCanvas.playerSave);
		clearUnusedCache();
		GameCanvas.cacheA = null;
		GameCanvas.cacheB = null;
		GameCanvas.menuMode = 0;
		GameCanvas.stateCounter = 0;
	}
	
	/** Sets the bit in flagsA, flagsB2, or flagsC at the indicated index,
	 *  offset by the given group. */
	public static void setFlagBit(int b,int i,boolean c)
	{
		// Groups 4, 6 and 8 shift the index by 15, 30 and 45, any other group by nothing; group 6
		// with index 5 gives 35, which sets bit 3 of flagsB2.
		if(b == 4)
			i+=15;
		if(b == 6)
		    i+=30;
		if(b == 8)
			i+=45;
		
		// Bits are only set and never cleared, and c is not read.
		if(i<32)
			GameCanvas.flagsA |= 1 << i;
		else if(i < 64)
			GameCanvas.flagsB2 |= 1 << (i-32);
		else
			GameCanvas.flagsC |= 1 << (i-64);
	
		return;
	}

	/**
	 * Acts only while gameState[41] is between 38 and 45; skillCode is slot+4 as set by
	 * pickBestIndex, so codes 8 and 11 are slots 4 and 7, which clear uiFlags[10] and on turn end
	 * set gameState[42] to 47 instead of 42.
	 */
	public static void updateSkillState(boolean isTurnEnd) {
		if (GameCanvas.gameState[41] >= 38 && GameCanvas.gameState[41] <= 45) {
			if (GameCanvas.skillCode == 8 || GameCanvas.skillCode == 11) {
				GameCanvas.uiFlags[10] = false;
				if (isTurnEnd) {
					GameCanvas.gameState[42] = 47;
				}
			} else {
				GameCanvas.uiFlags[10] = true;
				if (isTurnEnd) {
					GameCanvas.gameState[42] = 42;
				}
			}
		}
	}

	/**
	 * Scans eight slots with xp in gameFlags[38+i] and level in gameFlags[101+i]; the highest
	 * threshold the xp passes wins, so xp 80 at level 1 jumps straight to level 3, and 25, 50, 75
	 * and 100 raise to levels 1 to 4.
	 */
	public static void pickBestIndex() {
		GameCanvas.skillCode = -1;
		for (int i = 0; i < 8; i++) {
			byte skillLevel = GameCanvas.gameFlags[i + 101];
			int skillxp = GameCanvas.gameFlags[i + 34 + 4] & 0xFF;
			if (skillxp >= 254 && skillLevel < 5) {
				// Only the first qualifying slot is raised and reported in skillCode; any later
				// one just sets skillFlag to 1 and keeps its level. skillCode stays -1 when no
				// slot qualifies, and skillFlag is never cleared here.
				if (GameCanvas.skillCode != -1) {
					GameCanvas.skillFlag = 1;
				} else {
					GameCanvas.gameFlags[i + 101] = 5;
					GameCanvas.skillCode = i + 4;
				}
			} else if (skillxp >= 100 && skillLevel < 4) {
				if (GameCanvas.skillCode != -1) {
					GameCanvas.skillFlag = 1;
				} else {
					GameCanvas.gameFlags[i + 101] = 4;
					GameCanvas.skillCode = i + 4;
				}
			} else if (skillxp >= 75 && skillLevel < 3) {
				if (GameCanvas.skillCode != -1) {
					GameCanvas.skillFlag = 1;
				} else {
					GameCanvas.gameFlags[i + 101] = 3;
					GameCanvas.skillCode = i + 4;
				}
			} else if (skillxp >= 50 && skillLevel < 2) {
				if (GameCanvas.skillCode != -1) {
					GameCanvas.skillFlag = 1;
				} else {
					GameCanvas.gameFlags[i + 101] = 2;
					GameCanvas.skillCode = i + 4;
				}
			} else if (skillxp >= 25 && skillLevel < 1) {
				if (GameCanvas.skillCode != -1) {
					GameCanvas.skillFlag = 1;
				} else {
					GameCanvas.gameFlags[i + 101] = 1;
					GameCanvas.skillCode = i + 4;
				}
			}
		}
	}

	/**
	 * Draws the HUD and advances the player states; changes the screen when all players are ready.
	 * 
	 * @param g
	 *            The Graphics object to draw with.
	 */
	public static void checkTurnComplete(Graphics g) {
		// The HUD is drawn before any state changes, so this frame shows the states from before
		// the update.
		GameCanvas.drawHud(g, false);
		boolean noAnimation = true;
		// Players in state -2 are ignored; only when every other player is in state 1 is the next
		// one promoted by advanceQueue.
		for (int i =0; i < GameCanvas.playerCount; i++) {
			if (GameCanvas.playerState[i] > -2 && GameCanvas.playerState[i] != 1) {
				noAnimation = false;
			}
		}
		
		if(noAnimation) {
			advanceQueue();
		}
		// done needs every active player in state 4, after which they all move to 5 together.
		boolean done = true;
		boolean ready = true;
		for (int i =0; i < GameCanvas.playerCount; i++) {
			if (GameCanvas.playerState[i] > -2 && GameCanvas.playerState[i] != 4) {
				done = false;
			}
			// ready checks every player, including those in state -2: each needs progress of at
			// least 240 and a state other than 0.
			if (GameCanvas.playerProgress[i] < 240 || GameCanvas.playerState[i] == 0) {
				ready = false;
			}
		}
		
		if(done) {
			for(int i = 0; i < GameCanvas.playerCount; i++) {
				if(GameCanvas.playerState[i] == 4)
					GameCanvas.playerState[i] = 5;
			}
		}
		
		// Once ready, per-player flags, the turn cursor and the turn index are reset and the
		// screen changes to gameState[1].
		if(ready) {
			GameCanvas.turnIndex = 0;
			for(int i =0; i < GameCanvas.playerCount; i++) {
				GameCanvas.playerFlags[i] = 0;
			}
			GameCanvas.turnCursor = -1;
			GameCanvas.selectedPlayer = 1;
			GameCanvas.turnPhase = 1;
			GameCanvas.turnDone = true;
			GameFlow.changeScreen(GameCanvas.gameState[1]);
		}
	}
	
	/**
	 * focusIndex is the last promoted player; the search starts after it, so each waiting player
	 * (state 1) is moved to state 2 once, in index order, and resetTurn's -1 makes the search
	 * start at player 0.
	 */
	public static void advanceQueue() {
		if (GameCanvas.focusIndex + 1 >= GameCanvas.playerCount) {
			return;
		}
		for (int i = GameCanvas.focusIndex + 1; i < GameCanvas.playerCount; i++) {
			if (GameCanvas.playerState[i] == 1) {
				GameCanvas.playerState[i] = 2;
				GameCanvas.focusIndex = i;
				break;
			}
		}
	}
	
	/**
	 * Sets up each player for a new turn; turnLocked is set and the other turn flags are cleared
	 * before any player is examined.
	 */
	public static void resetTurn() {
		GameCanvas.turnNeeded = false;
		GameCanvas.turnReady = false;
		GameCanvas.focusIndex = -1;
		GameCanvas.turnPending = 0;
		GameCanvas.turnLocked = true;
		
		for(int i = 0; i < GameCanvas.playerCount; i++) {
			// A player whose gameFlags[34+i] differs from gameState[18+i] moves toward it:
			// gameState 3 against flag 5 gives direction 1, the reverse gives -1.
			if(GameCanvas.gameFlags[i + 34] != GameCanvas.gameState[i + 18]) {
				GameCanvas.playerState[i] = 0;
				if (GameCanvas.gameState[i + 18] > GameCanvas.gameFlags[i + 34])
					GameCanvas.playerDirection[i] = -1;
				else if (GameCanvas.gameState[i + 18] < GameCanvas.gameFlags[i + 34])
					GameCanvas.playerDirection[i] = 1;
			} else if(GameCanvas.playerFlags[i] == 1) {
				// With no difference, playerFlags 1 and 2 still start a move at +1 and -1; all
				// other players become inactive at -2.
				GameCanvas.playerState[i] = 0;
				GameCanvas.playerDirection[i] = 1;
			} else if(GameCanvas.playerFlags[i] == 2) {
				GameCanvas.playerState[i] = 0;
				GameCanvas.playerDirection[i] = -1;
			} else {
				GameCanvas.playerState[i] = -2;
				GameCanvas.playerDirection[i] = 0;
			}
			// Every player starts at progress 240 with a zero timer; checkTurnComplete will not
			// report ready while any of them is still in state 0.
			GameCanvas.playerProgress[i] = 240;
			GameCanvas.playerTimers[i] = 0L;
		}
	}
	
	/** Tracks a key sequence; once completed, the next matching key toggles the fixed order or adds 1000 to the target score. */
	public static void updateInputState() {
		// One key bit is handled per call, tested in this order: 0x80 always starts step 1, 0x2,
		// 0x200 and 0x8 must follow in that order or the count drops to 0, and completing step 4
		// arms the next key.
		if ((GameCanvas.inputBits & 0x80) > 0) {
			GameCanvas.gestureState = 1;
		} else if ((GameCanvas.inputBits & 2) > 0) {
			if (GameCanvas.gestureState == 1)
				GameCanvas.gestureState = 2;
			else {
				GameCanvas.gestureState = 0;
			}
		} else if ((GameCanvas.inputBits & 0x200) > 0) {
			if (GameCanvas.gestureState == 2)
				GameCanvas.gestureState = 3;
			else
				GameCanvas.gestureState = 0;
		} else if ((GameCanvas.inputBits & 8) > 0) {
			if (GameCanvas.gestureState == 3) {
				GameCanvas.gestureState = 4;
				GameCanvas.gestureArmed = true;
			} else
				GameCanvas.gestureState = 0;
		} else if ((GameCanvas.inputBits & 0x20) > 0) {
			if (GameCanvas.gestureArmed) {
				// fixedOrder stops drawTitleBanner shuffling its four choices and makes
				// drawHpBarScene set the shown actor's value to 100 every frame; either action
				// disarms the sequence.
				GameCanvas.fixedOrder = !GameCanvas.fixedOrder;
				GameCanvas.gestureArmed = false;
			}
		} else if ((GameCanvas.inputBits & 0x400) > 0) {
			if (GameCanvas.gestureArmed) {
				GameCanvas.targetScore += 1000;
				GameCanvas.gestureArmed = false;
			}
		}
	}
	
	/** Moves the cursor to the next enabled slot.
	 * (int)		dir		step to take while searching for an enabled slot */
	public static void moveCursor(int dir) {
		// A negative scroll offset is raised to 0 before it is used as an index.
		if (GameCanvas.menuState[2] < 0) {
			GameCanvas.menuState[2] = 0;
		}
		// slotTable is indexed by row plus column times 3, and the result is wrapped into 0..4:
		// below 0 becomes 4, above 4 becomes 0.
		GameCanvas.menuState[7] = GameCanvas.slotTable[(GameCanvas.menuState[2] + (GameCanvas.menuState[5] * 3))];
		if (GameCanvas.menuState[7] < 0) {
			GameCanvas.menuState[7] = 4;
		} else if (GameCanvas.menuState[7] > 4) {
			GameCanvas.menuState[7] = 0;
		}
		int i = 0;
		// The search steps by dir, wrapping, up to six times; with dir 1 from slot 3, and slots 3
		// and 4 disabled but 0 enabled, it goes 3, 4, 0; if none is enabled it stops on the last
		// slot tried.
		while (GameCanvas.slotEnabled[GameCanvas.menuState[7]] != 1) {
			if (i >= 6)
				break;
			i++;
			GameCanvas.menuState[7] += dir;
			if (GameCanvas.menuState[7] < 0) {
				GameCanvas.menuState[7] = 4;
			} else if (GameCanvas.menuState[7] > 4) {
				GameCanvas.menuState[7] = 0;
			}
		}
		// slotRows maps the slot back to its column and row, so the cursor fields always agree
		// with the chosen slot.
		GameCanvas.menuState[5] = GameCanvas.slotRows[GameCanvas.menuState[7]][0];
		GameCanvas.menuState[2] = GameCanvas.slotRows[GameCanvas.menuState[7]][1];
		return;
	}
	
	public static void drawHpBarScene(Graphics g) {
		Actor tmpActor;
		int i, b, nameIndex;
		String HpString;
		
		// hpAnimating is cleared at the start and set again only on frames where HP is being
		// restored.
		GameCanvas.hpAnimating = false;
		GameCanvas.drawClipBox(g, 0, GameCanvas.scrollY, 240, 302 - GameCanvas.scrollY);
		GameCanvas.font.setStyle(1);
		
		// With no active actor outside game state 11, the pending flags, the timer and uiFlags 6
		// and 7 are cleared and string 79 is shown in the bottom box.
		if(Actor.activeId < 0 && GameCanvas.gameState[0] != 11) {
			if(GameCanvas.pendingAlert)GameCanvas.pendingAlert = false;
			if(GameCanvas.pendingCancel)GameCanvas.pendingCancel = false;
			/** RESET TIMERS */
			GameCanvas.timerMs = 0L;
			GameCanvas.uiFlags[6] = false;
			GameCanvas.uiFlags[7] = false;
			
			GameCanvas.font.setStyle(0);
			drawFramedBox(g,60,278,120,21,0,2965845);
			GameCanvas.font.drawString(g, GameCanvas.readResourceString(GameCanvas.menuText, 79), 120, 277+10, 3);
		} else {
			// pendingCancel is set as soon as there is an active id, even if no actor with that id
			// is found.
			GameCanvas.pendingCancel = true;
			// indexOfObjectId returning -1 leaves tmpActor null, and then nothing below is drawn.
			i = GameCanvas.indexOfObjectId(Actor.activeId);
			tmpActor = null;
			if(i > -1) tmpActor = GameCanvas.actors[i];
			// The lock is cleared first and set again by the kind 4 path, while the item and sign
			// paths leave it cleared.
			if(GameCanvas.selectionLock || GameCanvas.gameState[0] == 11){
				GameCanvas.selectionLock = false;
				}
	
			 if(tmpActor != null) {
				 
				// Resource 61 is loaded on first use and kept for later frames.
				if(GameCanvas.itemText == null)
					GameCanvas.itemText = GameCanvas.readCompressedResource(61,true);

				// Kind 4 actors, and any actor in game state 11, show the name and HP bar; each
				// actor's values live in a 19-byte block of gameFlags starting at 150 + id*19.
				if(tmpActor.kind == 4 || GameCanvas.gameState[0] == 11){
					
					if(GameCanvas.fixedOrder) {
					GameCanvas.gameFlags[150+(tmpActor.stats[12]*19)] = 100;
					}

					// + binds tighter than >>, so the scrolled position is divided by 16; posX 320
					// with scrollX 0 gives 20.
					b = tmpActor.posX + GameCanvas.scrollX >> 4;
					i = tmpActor.posY + GameCanvas.scrollYTile >> 4;
					nameIndex = GameCanvas.pathTable[(tmpActor.stats[12]*201)];
					
					// pathTable holds signed bytes, so 256 is added to read 0..255: -56 becomes
					// 200.
					if(nameIndex<0)nameIndex+=256;
					HpString =  GameCanvas.readPackedString(GameCanvas.nameText, nameIndex);

					// The shown HP in gameState[30] moves one step every other frame toward the
					// actor's value; it falls unless activeState is 5 and rises only outside game
					// states 2 and 11.
					if(GameCanvas.gameState[30] > GameCanvas.gameFlags[150+(tmpActor.stats[12]*19)]) {
						if(Actor.activeState != 5 && GameCanvas.frameCount % 2 == 0) {
							GameCanvas.gameState[30]--;
							GameCanvas.hpDelta = 0;
						}
					} else if(GameCanvas.gameState[30] < GameCanvas.gameFlags[150+(tmpActor.stats[12]*19)]){
						if(Actor.activeState != 5 && GameCanvas.gameState[0] != 2 && GameCanvas.gameState[0] != 11){ //restoring hp
							if (GameCanvas.frameCount % 2 == 0) {
								GameCanvas.gameState[30]++;
								GameCanvas.hpDelta ++;
							}
							// While HP is rising, actors with bit 0 of block byte 15 set get
							// sprite frames 312 to 320 above them, chosen by hpDelta%9.
							if((GameCanvas.gameFlags[150+(tmpActor.stats[12]*19)+15] & 0x01) == 1) {
								GameCanvas.spriteAtlas.drawFrame(g, 312 + ((GameCanvas.hpDelta) % 9), b, i-64, 0,0,0);
							}
							GameCanvas.hpAnimating=true;
						}
					} else {
						GameCanvas.hpDelta = 0;
					}
					
					// timerMs equals frameDelta only on the first frame after it was reset to 0,
					// which the next test uses to detect a new actor.
					GameCanvas.timerMs += GameCanvas.frameDelta;
					
					GameCanvas.font.setStyle(0);
			
					// On that first frame a non-empty name sets textToggle; it is cleared again
					// once the timer is between two and four seconds (plus one frame).
					if(GameCanvas.timerMs == GameCanvas.frameDelta && HpString.length() != 0){
						GameCanvas.selectionLock = true;
						GameCanvas.textToggle = true;
					} else {
						GameCanvas.selectionLock = true; 
						if(GameCanvas.timerMs >= (2000L + GameCanvas.frameDelta) && GameCanvas.timerMs < (4000L + GameCanvas.frameDelta) && GameCanvas.textToggle){
								GameCanvas.selectionLock = true;
								GameCanvas.textToggle = false;
						}
					}
					
					// The bottom box is not drawn in game states 22, 26, 13, 12 and 14, nor in 11
					// by the next test.
					if(GameCanvas.selectionLock && GameCanvas.gameState[0] != 22 && GameCanvas.gameState[0] != 26 && GameCanvas.gameState[0] != 13 && GameCanvas.gameState[0] != 12 && GameCanvas.gameState[0] != 14){
					
						if(GameCanvas.gameState[0] != 11){
								// alternate between the name and the hit-point bar every second
								if((GameCanvas.timerMs/1000)%2 == 1) {
									// timerMs/1000 odd shows the name and even shows the HP bar,
									// so seconds 0 to 1 show the bar, 1 to 2 the name, and so on.
									drawFramedBox(g,60,278,120,21,0,2965845);
									GameCanvas.font.drawString(g, HpString, 120, 277+10, 3);
								} else {
									//Draw Hit-Point Bar
									drawFramedBox(g,60,278,120,21,0,2965845);
									// The HP bar sits inside the 120x21 box drawn just above it,
									// with its bottom edge at y 293.
									drawHpBar(g, 85, (275+18), GameCanvas.gameState[30], tmpActor.stats[12]);
								}
						}
						GameCanvas.selectionLock = true;
					}
					GameCanvas.uiFlags[6] = true;
					// The marker position is stored 60 pixels above the actor's tile position, and
					// uiFlags[7] mirrors whether the actor's flag is 1.
					GameCanvas.gameState[39] = b;
					GameCanvas.gameState[40] = i-(20 * 3);
					if(tmpActor.flag == 1) {
						GameCanvas.uiFlags[7] = true;
					} else {
						GameCanvas.uiFlags[7] = false;
					}
				} else if(tmpActor.kind == 1 || tmpActor.kind == 2) {
					/* Draw Main Message: */
					int j = tmpActor.posX + GameCanvas.scrollX >> 4;
					i = tmpActor.posY + GameCanvas.scrollYTile >> 4;
	
					//Item I.D.
					nameIndex = tmpActor.stats[0];
					// Kinds 1 and 2 show the name from stats[0] without a box; the timer and lock
					// are cleared, so the name and HP cycle restarts for the next actor.
					HpString = GameCanvas.readPackedString(GameCanvas.itemText, nameIndex);
	
					GameCanvas.font.drawString(g, HpString, 120, 294, 1);
	
					GameCanvas.gameState[39] = j + tmpActor.anchorX;
					GameCanvas.gameState[40] = i + tmpActor.anchorY;
					GameCanvas.uiFlags[6] = true; 
					GameCanvas.uiFlags[7] = false;
					GameCanvas.timerMs = 0L;
					GameCanvas.selectionLock = false;
				} else if(tmpActor.kind == 5 || tmpActor.kind == 8) {
					int j = tmpActor.posX + GameCanvas.scrollX >> 4;
					i = tmpActor.posY + GameCanvas.scrollYTile >> 4;
					
					GameCanvas.gameState[39] = j + tmpActor.anchorX;
					GameCanvas.gameState[40] = i + tmpActor.anchorY;
					GameCanvas.uiFlags[6] = true; 
					GameCanvas.uiFlags[7] = false;
	
					// Kind 5 reads its name from stats[10] and kind 8 from stats[9].
					if(tmpActor.kind == 5) {
						nameIndex = tmpActor.stats[10];
					} else {
						nameIndex = tmpActor.stats[9];
					}
					HpString = GameCanvas.readPackedString(GameCanvas.itemText, nameIndex);
	
					//Main Square Box:
					GameCanvas.font.setStyle(0);
					drawFramedBox(g,60,278,120,21,0,2965845);
					GameCanvas.font.drawString(g, HpString, 120, 288, 3);
					
					GameCanvas.timerMs = 0L;
					GameCanvas.selectionLock = false;
				}
				// pendingAlert is set for every actor found, including kinds that draw nothing
				// here.
				GameCanvas.pendingAlert = true;
			}
		}
	}
	
	/**
	 * Draws a five-segment health bar.
	 * 
	 * @param g The Graphics object to draw with.
	 * @param dx Left x position.
	 * @param dy Bottom y position.
	 * @param amount The hit points; negative values are drawn with the negative icons.
	 * @param actor The actor id whose flags select the icon set.
	 */
	public static void drawHpBar(Graphics g , int dx, int dy, int amount, int actor){
		
		boolean neg = false;
		int v = 0;
		int hpTmp = amount;
		
		// A negative amount is drawn from its magnitude with the negative icon frames.
		if(hpTmp < 0) {
			neg = true;
			hpTmp = -hpTmp;
		}
		
		// y starts as the number of full 20-point segments, which the negative path uses; the
		// positive path replaces it with each segment's size.
		int y = hpTmp/20;
		int z = 0;
		
		// Five background icons are drawn 14 pixels apart; bit 0 of the actor's block byte 15
		// selects frames 137 and 136 drawn 3 pixels higher instead of 135 and 134.
		for(int i = 0; i < 5; i++) {
			//DRAW STATIC HP ICON...
			if(!neg) {
				//...FOR POSITIVE HP AMOUNTS
				if((GameCanvas.gameFlags[150+(actor*19)+15] & 0x01) == 1) {
					GameCanvas.spriteAtlas.drawFrame(g, 137, dx+(i*14), dy-11-3, 0, 0, 0);
				} else {
					GameCanvas.spriteAtlas.drawFrame(g, 135, dx+(i*14), dy-11, 0, 0, 0);
				}
			} else {
				//...FOR NEGATIVE HP AMOUNTS
				GameCanvas.spriteAtlas.drawFrame(g, 139, dx+(i*14), dy-11, 0, 0, 0);
			}
		}
		
		//DRAW DYNAMIC HP BAR...
		for(int i = 0; i < 5; i++) {
			if(!neg) {
				//...FOR POSITIVE HP AMOUNTS
				v = 0;
				// Positive segments cover 0–10, 10–30, 30–50, 50–70 and 70–100; a segment is full
				// once HP passes its top, and the last only at exactly 100.
				switch(i)
				{
				case 0:
					y = 10;
					if(hpTmp > 9) {
						v = 1;
					} else {
						z = hpTmp;
					}
					break;
					
				case 1:
					y = 20;
					if(hpTmp > 29) {
						v = 1;
					} else {
						z = hpTmp-10;
						
						if(z >= 17 && z < 19) z = 17;
					}
					break;
					
				case 2:
					y = 20;
					if(hpTmp > 49) {
						v = 1;
					} else {
						z = hpTmp-30;
					}
					break;
					
				case 3:
					y = 20;
					if(hpTmp > 69) {
						v = 1;
					} else {
						z = hpTmp-50;
					}
					break;
					
				case 4:
					y = 30;
					if(hpTmp == 100) {
						v = 1;
					} else {
						z = hpTmp-70;
					}
					break;
				}
				
				
				// Partial segments show the first z*13/size pixels of the full icon: HP 45 fills
				// segments 0 and 1, shows 15*13/20 = 9 pixels of segment 2, and draws nothing in 3
				// and 4, where z is negative.
				if(v != 0) {
					if((GameCanvas.gameFlags[150+(actor*19)+15] & 0x01) == 1) {
						GameCanvas.spriteAtlas.drawFrame(g, 136, dx+(i*14), dy-14, 0, 0, 0);
					} else {
						GameCanvas.spriteAtlas.drawFrame(g, 134, dx+(i*14), dy-11, 0, 0, 0);
					}
				} else {
					// Partially filled segment
					if(z > 0) {
						// drawClipBox is narrowed to the filled width for the sprite and then set
						// back to the full screen.
						GameCanvas.drawClipBox(g, dx+(i*14), dy-14, (z)*13/y, 16);
						if((GameCanvas.gameFlags[150+(actor*19)+15] & 0x01) == 1) {
							GameCanvas.spriteAtlas.drawFrame(g, 136, dx+(i*14), dy-14, 0, 0, 0);
						} else {
							GameCanvas.spriteAtlas.drawFrame(g, 134, dx+(i*14), dy-11, 0, 0, 0);
						}
						GameCanvas.drawClipBox(g, 0, 0, 240, 302);
					}
				}
			} else {
				//...FOR NEGATIVE HP AMOUNTS
				z = hpTmp-(i*20);
				// Negative amounts use frame 138 at full width for the first |amount|/20 segments
				// and z*15/20 pixels for the next; -50 gives two full segments, then 10*15/20 = 7
				// pixels, then zero width after z is clamped at 0.
				if(i < y) {
					GameCanvas.spriteAtlas.drawFrame(g, 138, dx+(i*14), dy-11, 0, 0, 0);
				} 
				else {
					if(z < 0) z = 0;
					GameCanvas.drawClipBox(g, dx+(i*14), dy-11, (z)*15/20, 16);
					GameCanvas.spriteAtlas.drawFrame(g, 138, dx+(i*14), dy-11, 0, 0, 0);
					GameCanvas.drawClipBox(g, 0, 0, 240, 302);
				}
			}
		}
	}
	
	/**
	 * Draws a menu list.
	 * 
	 * @param g The Graphics object to draw with.
	 * @param menuName The packed menu strings.
	 * @param menuCount The maximum number of items drawn.
	 * @param offset The index of the menu title string.
	 * @param itemsY The index of the first item string.
	 * @param menuBox Whether the items are drawn left and right aligned.
	 */
	public static void drawMenuList(Graphics g, byte[] menuName, int menuCount, int offset, int itemsY, boolean menuBox) {
		// k is the absolute string index of the row, starting at itemsY plus the scroll offset and
		// increased after every row.
		int k = itemsY + GameCanvas.menuState[2];
		
		// The rows drawn are the item count menuState[3] capped at menuCount.
		int i = GameCanvas.menuState[3];		//draw count
		if(i > menuCount)
			i = menuCount; 
		
		// Rows are 28 pixels apart, centred around y 151: 4 rows start at 97, and title 22 starts
		// 20 pixels lower.
		int i2 = 151 - (i * 28 - 4) / 2;
		if(offset == 22) i2 += 20;
		if(offset == 25 && GameCanvas.platformType != 4) {}
		GameCanvas.font.setStyle(1);
		GameCanvas.smallFont.setStyle(1);
		// needsRedraw is set here, so the label branch below always runs and the flag stays set
		// for the caller.
		GameCanvas.needsRedraw = true;
		
		// Title 22 draws the background image in place of a title box.
		if(offset == 22) {
			g.drawImage(GameCanvas.images[0],120,0,17);	
		}
		if(offset != 22) {
			drawFramedBox(g,25,i2-10,190,24,12243688,2965845);
			GameCanvas.smallFont.setStyle(0);
			GameCanvas.smallFont.drawString(g, GameCanvas.readPackedString(menuName, offset), 120, i2-10+12-3, 3);
			GameCanvas.smallFont.setStyle(1);
		}
		for (int e = 0; e < i; e++) {
			int x = 120;
			// Labels are centred at x 85 in menu state 6 or game state 22, otherwise at 120.
			if (GameCanvas.menuState[0] == 6 || GameCanvas.gameState[0] == 22) x = 85;

			// String 115 is always skipped, 23 when gameFlags[2164] is 0, and 26 until
			// tutorialSeen; a skip reads the next string, so with itemsY 114 the rows show 114,
			// 116, 117 and so on.
			if(k == 115) k++;
			if(k == 23) {
				if(GameCanvas.gameFlags[2164] == 0) k++;
			}
			if(!GameCanvas.tutorialSeen){
				if(k == 26) k++;
			}

			// Each row's box is at l+30 and its text at l+39.
			int l = i2 + e * 28;
			/* Draw Entry Backgrounds */
			int xOffset = 0;
			// Under title 22 the boxes step 5 pixels left per row: x 53, 48, 43 and so on.
			if(offset == 22) xOffset = 53-e*5;
			if(offset != 22) drawFramedBox(g,40,l+30,160,24,0,12243688);
			else drawFramedBox(g,xOffset,l+30,160,24,0,12243688);
			
			if(GameCanvas.needsRedraw || GameCanvas.menuDirty) {
				g.setColor(GameCanvas.menuColor);
				// Once tutorialSeen is set, row 26 is drawn in style 2.
				if(!GameCanvas.tutorialSeen || k != 26) {
					GameCanvas.font.setStyle(1);
					GameCanvas.smallFont.setStyle(1);
				} else {
					GameCanvas.font.setStyle(2);
					GameCanvas.smallFont.setStyle(2);
				}
				if(menuBox) {
					if(k == 26 && GameCanvas.gameFlags[114] == 0) x = 112;
					if(k == 26 && GameCanvas.gameFlags[114] == 1) x = 120;
					if(k == 26) {
						// Row 26 shows string 188 instead of its own label.
						GameCanvas.smallFont.drawString(g, GameCanvas.readPackedString(menuName, 188), xOffset+10, l+39, 6);
					} else {
						/* Draw Entry Strings */
						if(e == GameCanvas.menuState[1]) GameCanvas.smallFont.setStyle(0);
						else GameCanvas.smallFont.setStyle(1);
						if(offset != 22) GameCanvas.smallFont.drawString(g, GameCanvas.readPackedString(menuName, k), 40+10, l+39, 6);
						else GameCanvas.smallFont.drawString(g, GameCanvas.readPackedString(menuName, k), xOffset+10, l+39, 6);
					}
				} else if(offset == 0) {
					// Under title 0, item 5 switches to style 0 when highlightFifthItem is set.
					if(k == 5 && GameCanvas.highlightFifthItem) GameCanvas.smallFont.setStyle(0);
					GameCanvas.smallFont.drawString(g, GameCanvas.readPackedString(menuName, k), x, l+39, 3);
				} else {
					GameCanvas.smallFont.drawString(g, GameCanvas.readPackedString(menuName, k), x-30, l+39, 6);
				}
			}
			
			/* Draw Highlight */
			if(e == GameCanvas.menuState[1]) {
				// The selected row is painted again with fill 1524850 and border 0x00FFFF over the
				// plain box, and in menuBox mode its label moves to the right side with anchor 11.
				if(offset != 22) drawFramedBox(g,40,l+30,160,24,0x00FFFF,1524850);
				else drawFramedBox(g,xOffset,l+30,160,24,0x00FFFF,1524850);
				
				if(GameCanvas.tutorialSeen && k == 26) {
					GameCanvas.font.setStyle(2);
					GameCanvas.smallFont.setStyle(2);
				} else {
					GameCanvas.font.setStyle(1);
					GameCanvas.smallFont.setStyle(1);
				}
	
				if(menuBox) {
					if(k == 26) {
						GameCanvas.smallFont.drawString(g, GameCanvas.readPackedString(menuName, 188), xOffset+160-10, l+39, 11);
					} else {
						if(e == GameCanvas.menuState[1]) GameCanvas.smallFont.setStyle(0);
						else GameCanvas.smallFont.setStyle(1);
						if(offset != 22) {
							GameCanvas.smallFont.drawString(g, GameCanvas.readPackedString(menuName, k), 190, l+39, 11);
						} else {
							GameCanvas.smallFont.drawString(g, GameCanvas.readPackedString(menuName, k), xOffset+160-10, l+39, 11);
						}
					}
				} else if(offset == 0) {
					GameCanvas.smallFont.drawString(g, GameCanvas.readPackedString(menuName, k), x, l+39, 3);
				} else {
					GameCanvas.smallFont.drawString(g, GameCanvas.readPackedString(menuName, k), x-30, l+39, 6);
				}
			}
			
			/* Show Blinking Arrow */
			if(GameCanvas.tutorialSeen && k == 26 && GameCanvas.gameFlags[114] == 0){
				// String 188's width places the blinking sprite 55 pixels right of that string's
				// centre, shown on 5 of every 10 frames.
				int l2 = GameCanvas.font.stringWidth(GameCanvas.readPackedString(menuName, 188));
				if((GameCanvas.frameCount%10) < 5) {
					GameCanvas.spriteAtlas.drawFrame(g, 345, 120+(l2/2)+55, l+ 37, 0,0,0);
				} else if(!(GameCanvas.gameFlags[2164] == 0 && 1 != GameCanvas.menuState[1]) && !(GameCanvas.gameFlags[2164] == 1 && 2 != GameCanvas.menuState[1]) && k != 26) {
					g.setColor(GameCanvas.cursorColor);
					g.fillRect(120+(l2/2)+55,l+ 37,0,0);
				}
			}
			// k advances after every row, including rows whose index was skipped above.
			k++;
		}
	}

	/**
	 * Picks and draws the four-way choice panel, its option lists and the chosen text.
	 * 
	 * @param g The Graphics object to draw with.
	 */
	public static void drawTitleBanner(Graphics g){
		// Layout tables are reset before anything is read from them.
		GameCanvas.resetLayoutTables();

		// timerAcc grows only while autoAdvance is set, since && stops the addition otherwise; the
		// step runs once 300 ms pass and then clears autoAdvance, so one request runs once.
		if(GameCanvas.autoAdvance != 0 && (GameCanvas.timerAcc += GameCanvas.frameDelta) >= 300L){		
			// Subtraction binds tighter than <<, so level 1 gives base 0, level 2 base 4 and level
			// 3 base 8: four option lists per level, indexed by base plus slot.
			int listBase = GameCanvas.gameState[15] - 1 << 2;
			// At level 0 the step only enters level pendingPhase+1 with slot 0 chosen.
			if(GameCanvas.gameState[15] == 0){
				GameCanvas.gameState[15] += GameCanvas.pendingPhase + 1;
				GameCanvas.gameState[14] = 0;
				if(GameCanvas.gameState[15] == 2) {
				}
			} else if(GameCanvas.gameState[15] == 1 && GameCanvas.gameState[16] == 0 && (GameCanvas.gameState[14] == 0 || GameCanvas.gameState[14] == 1)) {
				// Level 1 slots 0 and 1 open mode 2 with the last item of their list selected.
				GameCanvas.gameState[16] = 2;
				GameCanvas.extendedSelection = GameCanvas.optionLists[GameCanvas.gameState[14] + listBase].length - 1;
				if(GameCanvas.gameState[14] == 0) {
					int slot = GameCanvas.gameState[14];
					// Only slot 0 draws the four choices, reading types from the current actor's
					// 201-entry pathTable row.
					Actor actor = GameCanvas.actors[GameCanvas.indexOfActor(Actor.current)];
					int actorId = actor.stats[12];
					int base = GameCanvas.gameState[15] - 1 << 2;
					int count = GameCanvas.optionLists[GameCanvas.gameState[14] + base].length;
					// Cleared entries hold -1, which matches candidate 31, a value the draw range
					// never produces.
					for(int n = 0; n < count; n++) {
						GameCanvas.choiceIds[n] = -1;
					}
					if(GameCanvas.gameState[14] == 0) {
						int low = -1;
						int range = -1;
						int pick = 0;
						byte type = -1;
						int taken = 0;
						// Only slot 0 sets low 32 and range 169, so candidates run from 32 to 200.
						switch(slot) {
							case 0:
								low = 32;
								range = 169;
								break;
							default:
								break;
						}
						// Draw random unused entries until one of the wanted type is found
						for(; type != 1 && type != 4 || taken == 1; type = GameCanvas.pathTable[actorId * 201 + pick]) {
							int candidate;
							// Masking with 0x7fffffff makes nextInt non-negative before %, and the
							// while redraws whenever it yields low+range-2, which is 199.
							while((candidate = (GameCanvas.random.nextInt() & 0x7fffffff) % range + low) == low + (range - 2)) {}
							taken = 0;
							for(int n = 0; n < count; n++) {
								if(candidate == GameCanvas.choiceIds[n] + 32) {
									taken = 1;
								}
							}
							pick = candidate;
						}
						GameCanvas.choiceIds[0] = pick - 32;
						// taken is set to 1 so each later loop draws at least once, since type
						// still holds the previous pick's type; the picks need types 2, then 0,
						// then 1 or 4.
						taken = 1;
						for(; type != 2 || taken == 1; type = GameCanvas.pathTable[actorId * 201 + pick]) {
							int candidate;
							while((candidate = (GameCanvas.random.nextInt() & 0x7fffffff) % range + low) == low + (range - 2)) {}
							taken = 0;
							for(int n = 0; n < count; n++) {
								if(candidate == GameCanvas.choiceIds[n] + 32) {
									taken = 1;
								}
							}
							pick = candidate;
						}
						GameCanvas.choiceIds[1] = pick - 32;
						taken = 1;
						for(; type != 0 || taken == 1; type = GameCanvas.pathTable[actorId * 201 + pick]) {
							int candidate;
							while((candidate = (GameCanvas.random.nextInt() & 0x7fffffff) % range + low) == low + (range - 2)) {}
							taken = 0;
							for(int n = 0; n < count; n++) {
								if(candidate == GameCanvas.choiceIds[n] + 32) {
									taken = 1;
								}
							}
							pick = candidate;
						}
						GameCanvas.choiceIds[2] = pick - 32;
						taken = 1;
						for(; taken == 1 || type != 4 && type != 1; type = GameCanvas.pathTable[actorId * 201 + pick]) {
							int candidate;
							while((candidate = (GameCanvas.random.nextInt() & 0x7fffffff) % range + low) == low + (range - 2)) {}
							taken = 0;
							for(int n = 0; n < count; n++) {
								if(candidate == GameCanvas.choiceIds[n] + 32) {
									taken = 1;
								}
							}
							pick = candidate;
						}
						GameCanvas.choiceIds[3] = pick - 32;
						// Shuffle the four picks unless the order is fixed
						if(!GameCanvas.fixedOrder) {
							// The first pick goes to a random position and each later one to a
							// random free position, retried until all four are placed.
							int[] order = new int[4];
							for(int n = 0; n < 4; n++) {
								order[n] = -1;
							}
							order[(GameCanvas.random.nextInt() & 0x7fffffff) % 4] = GameCanvas.choiceIds[0];
							int placed = 1;
							while(placed < 4) {
								int n = (GameCanvas.random.nextInt() & 0x7fffffff) % 4;
								if(order[n] == -1) {
									order[n] = GameCanvas.choiceIds[placed];
									placed++;
								}
							}
							for(int n = 0; n < 4; n++) {
								GameCanvas.choiceIds[n] = order[n];
							}
						}
						// Types are read after the shuffle, so choiceTypes[j] always belongs to
						// choiceIds[j].
						GameCanvas.choiceTypes[0] = GameCanvas.pathTable[actorId * 201 + (GameCanvas.choiceIds[0] + 32)];
						GameCanvas.choiceTypes[1] = GameCanvas.pathTable[actorId * 201 + (GameCanvas.choiceIds[1] + 32)];
						GameCanvas.choiceTypes[2] = GameCanvas.pathTable[actorId * 201 + (GameCanvas.choiceIds[2] + 32)];
						GameCanvas.choiceTypes[3] = GameCanvas.pathTable[actorId * 201 + (GameCanvas.choiceIds[3] + 32)];
					} else if(GameCanvas.gameState[14] != 1 && GameCanvas.gameState[14] != 2 && GameCanvas.gameState[14] == 3) {
						GameCanvas.choiceIds[0] = -1;
						GameCanvas.choiceIds[1] = -1;
						GameCanvas.choiceIds[2] = -1;
						GameCanvas.choiceIds[3] = -1;
					}
				}
			} else if(GameCanvas.gameState[15] == 2 && GameCanvas.gameState[16] == 0 && GameCanvas.gameState[14] == 0) {
				// Level 2 slot 0 opens mode 1 with the last item of its list selected.
				GameCanvas.gameState[16] = 1;
				GameCanvas.gameState[17] = GameCanvas.optionLists[GameCanvas.gameState[14] + listBase].length - 1;
			} else {
				// Any other state commits the choice: applyChoice gets the list index and the mode
				// 1 or mode 2 selection.
				GameCanvas.timerMs = 0L;
				GameCanvas.gameState[17] = GameCanvas.pendingIndex;
				int slot = GameCanvas.gameState[14] + (GameCanvas.gameState[15] - 1 << 2);
				Actor current = Actor.current;
				// The actor's first block byte is kept from before applyChoice to compare with the
				// value after it.
				byte before = GameCanvas.gameFlags[150 + current.stats[12] * 19];
				if(GameCanvas.gameState[16] != 2) {
					GameFlow.applyChoice(slot, GameCanvas.gameState[17]);
				} else {
					GameFlow.applyChoice(slot, GameCanvas.extendedSelection);
				}
				// A committed choice at the hint's level and slot clears the hint.
				if(GameCanvas.gameState[15] - 1 == GameCanvas.hintLevel && GameCanvas.gameState[14] == GameCanvas.hintSlot) {
					GameCanvas.hintLevel = -1;
					GameCanvas.hintSlot = -1;
					GameCanvas.hintItem = -1;
				}
				GameCanvas.gameState[14] = 0;
				GameCanvas.gameState[15] = 0;
				GameCanvas.gameState[16] = 0;
				GameCanvas.gameState[17] = 0;
				GameCanvas.extendedSelection = 0;
				byte after = GameCanvas.gameFlags[150 + current.stats[12] * 19];
				int noticed = GameCanvas.gameFlags[150 + current.stats[12] * 19 + 6] > 0 ? 1 : 0;
				// Crossing 30 for the first time triggers a one-off notice
				if(after >= 30 && before < 30 && noticed == 0) {
					// Crossing 30 from below, with block byte 6 still 0, sets the notice state and
					// marks byte 6, so each actor gets it once.
					GameCanvas.gameState[43] = 110;
					GameCanvas.gameState[41] = -1;
					GameCanvas.gameState[42] = 42;
					GameCanvas.gameFlags[150 + current.stats[12] * 19 + 6] = 1;
					GameCanvas.levelUpNotice = 1;
				}
				// Every committed choice returns to screen 0 after the state is cleared.
				GameFlow.changeScreen(0);
			}
			GameCanvas.autoAdvance = 0;
			GameCanvas.timerAcc = 0L;
			GameCanvas.pendingPhase = -1;
			GameCanvas.pendingIndex = -1;
		}

		GameCanvas.labelFont.setStyle(0);
		if(GameCanvas.gameState[16] > 0) {
			GameCanvas.font.setStyle(1);
		} else {
			GameCanvas.font.setStyle(0);
		}
		// The selected slot's button is drawn at one of four places: slot 0 top (62,120), 1 right
		// (90,149), 2 bottom (62,178), 3 left (36,149).
		switch(GameCanvas.gameState[14]) {
			case 0:
				drawButton(g, 62, 120, 140, 22, 2);
				break;
			case 1:
				drawButton(g, 90, 149, 140, 22, 2);
				break;
			case 2:
				drawButton(g, 62, 178, 140, 22, 2);
				break;
			case 3:
				drawButton(g, 36, 149, 140, 22, 2);
				break;
			default:
				break;
		}
		Actor actor = GameCanvas.actors[GameCanvas.indexOfActor(Actor.current)];
		int traits = actor.stats[14];
		int actorId = actor.stats[12];
		// The hint sparkles below are drawn only for the actor whose id matches trackedActorId.
		if(GameCanvas.trackedActorId == actorId) {
			GameCanvas.trackedActorActive = true;
		} else {
			GameCanvas.trackedActorActive = false;
		}
		// While a hint level is set, hintTimer keeps growing; each time it passes 1000 ms it starts
		// again and hintBlink flips.
		if(GameCanvas.hintLevel != -1 && (GameCanvas.hintTimer += GameCanvas.frameDelta) > 1000L) {
			GameCanvas.hintTimer = 0L;
			if(GameCanvas.hintBlink == 1) {
				GameCanvas.hintBlink = 0;
			} else {
				GameCanvas.hintBlink = 1;
			}
		}
		GameCanvas.font.setStyle(0);
		// The selected slot's label comes from slotKeys for the current level, with the exceptions
		// handled in the cases.
		switch(GameCanvas.gameState[14])
		{
		case 0:
			GameCanvas.drawTextWithFont(g, "_" + GameCanvas.readPackedString(GameCanvas.textBank, GameCanvas.slotKeys[GameCanvas.gameState[15]][0])+"_", GameCanvas.font, 147, 131, 112, true, 3);
			break;
		case 1:
			if(GameCanvas.gameState[15] == 2) {
				// Level 2 slot 1 shows the typed text instead of a fixed label.
				GameCanvas.font.drawString(g, "_" + GameCanvas.typedText + "_", 175, 160, 3);
				break;
			}
			GameCanvas.drawTextWithFont(g, "_" + GameCanvas.readPackedString(GameCanvas.textBank, GameCanvas.slotKeys[GameCanvas.gameState[15]][1])+"_", GameCanvas.font, 175, 160, 112, true, 3);
			break;
		case 2:
			// Level 2 slot 2 shows string 44 when GameFlow.getBits(traits, 2, 2) returns 1.
			if(GameCanvas.gameState[15] == 2 && GameFlow.getBits(traits, 2, 2) == 1) {
				GameCanvas.font.drawString(g, "_" + GameCanvas.readPackedString(GameCanvas.textBank, 44) + "_", 147, 189, 3);
				break;
			}
			GameCanvas.drawTextWithFont(g, "_" + GameCanvas.readPackedString(GameCanvas.textBank, GameCanvas.slotKeys[GameCanvas.gameState[15]][2])+"_", GameCanvas.font, 147, 189, 112, true, 3);
			break;
		case 3:
			// Level 2 slot 3 shows string 42 for the actor whose id is stored in gameFlags[86].
			if(GameCanvas.gameState[15] == 2 && GameCanvas.gameFlags[86] == actorId) {
				GameCanvas.font.drawString(g, "_" + GameCanvas.readPackedString(GameCanvas.textBank, 42) + "_", 121, 160, 3);
				break;
			}
			// Level 3 slot 3 shows no label when GameFlow.getBits(traits, 2, 5) returns 1.
			if(GameCanvas.gameState[15] == 3 && GameFlow.getBits(traits, 2, 5) == 1) {
				break;
			}
			GameCanvas.drawTextWithFont(g, "_" + GameCanvas.readPackedString(GameCanvas.textBank, GameCanvas.slotKeys[GameCanvas.gameState[15]][3])+"_", GameCanvas.font, 121, 160, 112, true, 3);
			break;
		default:
			break;
		}
				
		// Any exception while drawing the icons is caught and ignored, so it ends the icon drawing
		// but not the lists below.
		try{
			if(GameCanvas.gameState[16] == 0 || (GameCanvas.gameState[16] == 1 || GameCanvas.gameState[16] == 2) && GameCanvas.gameState[14] != 3) {
				// Icons go at four compass points: top (45,134), right (70,163), bottom (45,192),
				// left (19,163).
				GameCanvas.spriteAtlas.drawFrame(g, GameCanvas.slotIcons[GameCanvas.gameState[15]][0], 45, 134, 0, 0, 0);
				g.setColor(1870806);
				// Frames 192 to 205 cycle with frameCount%14 on the hinted icon: at level 0 on the
				// icon of hintLevel, and one level deeper on hintSlot unless that slot's list is
				// open with a hinted item.
				if((GameCanvas.hintLevel == 0 && GameCanvas.gameState[15] == 0 || GameCanvas.hintSlot == 0 && GameCanvas.gameState[15] == GameCanvas.hintLevel + 1
						&& (GameCanvas.gameState[14] != 0 || GameCanvas.gameState[16] != 1 && GameCanvas.gameState[16] != 2 || GameCanvas.hintItem == -1)) && GameCanvas.trackedActorActive) {
					GameCanvas.spriteAtlas.drawFrame(g, 192 + GameCanvas.frameCount % 14, 45, 130, 0, 0, 0);
				}
			}
			if(GameCanvas.gameState[14] != 3 && (GameCanvas.gameState[15] != 2 || !"".equals(GameCanvas.typedText))) {
				GameCanvas.spriteAtlas.drawFrame(g, GameCanvas.slotIcons[GameCanvas.gameState[15]][1], 70, 163, 0, 0, 0);
				if((GameCanvas.hintLevel == 1 && GameCanvas.gameState[15] == 0 || GameCanvas.hintSlot == 1 && GameCanvas.gameState[15] == GameCanvas.hintLevel + 1
						&& (GameCanvas.gameState[14] != 1 || GameCanvas.gameState[16] != 1 && GameCanvas.gameState[16] != 2 || GameCanvas.hintItem == -1)) && GameCanvas.trackedActorActive) {
					GameCanvas.spriteAtlas.drawFrame(g, 192 + GameCanvas.frameCount % 14, 70, 155, 0, 0, 0);
				}
			}
			if(GameCanvas.gameState[15] != 2) {
				GameCanvas.spriteAtlas.drawFrame(g, GameCanvas.slotIcons[GameCanvas.gameState[15]][2], 45, 192, 0, 0, 0);
				if((GameCanvas.hintLevel == 2 && GameCanvas.gameState[15] == 0 || GameCanvas.hintSlot == 2 && GameCanvas.gameState[15] == GameCanvas.hintLevel + 1
						&& (GameCanvas.gameState[14] != 2 || GameCanvas.gameState[16] != 1 && GameCanvas.gameState[16] != 2 || GameCanvas.hintItem == -1)) && GameCanvas.trackedActorActive) {
					GameCanvas.spriteAtlas.drawFrame(g, 192 + GameCanvas.frameCount % 14, 45, 180, 0, 0, 0);
				}
				// Level 3 drops the left icon under the same trait test that hides its label.
				if(GameCanvas.gameState[15] != 3 || GameFlow.getBits(traits, 2, 5) != 1) {
					GameCanvas.spriteAtlas.drawFrame(g, GameCanvas.slotIcons[GameCanvas.gameState[15]][3], 19, 163, 0, 0, 0);
				}
				if((GameCanvas.hintLevel == 3 && GameCanvas.gameState[15] == 0 || GameCanvas.hintSlot == 3 && GameCanvas.gameState[15] == GameCanvas.hintLevel + 1
						&& (GameCanvas.gameState[14] != 3 || GameCanvas.gameState[16] != 1 && GameCanvas.gameState[16] != 2 || GameCanvas.hintItem == -1)) && GameCanvas.trackedActorActive) {
					GameCanvas.spriteAtlas.drawFrame(g, 192 + GameCanvas.frameCount % 14, 24, 155, 0, 0, 0);
				}
			}
		} catch(Exception e) {}

		// The list index is worked out again here for the drawing below.
		int base = GameCanvas.gameState[15] - 1 << 2;
		int listIndex = GameCanvas.gameState[14] + base;
		int boxX = -1;
		int boxY = -1;
		int boxW = -1;
		int boxH = -1;
		int selected = -1;
		int itemCount = -1;
		// Lists open as 100x19 buttons at level 1, at level 2 only for slot 0, and at level 3 only
		// for slot 3 when the trait bit is set.
		if((GameCanvas.gameState[16] == 1 || GameCanvas.gameState[16] == 2) && (GameCanvas.gameState[15] == 1 || GameCanvas.gameState[15] == 2 && GameCanvas.gameState[14] == 0
				|| GameCanvas.gameState[15] == 3 && GameCanvas.gameState[14] == 3 && GameFlow.getBits(traits, 2, 5) == 1)) {
			boxW = 100;
			boxH = 19;
			switch(GameCanvas.gameState[14]) {
				case 0:
					boxX = 62;
					boxY = 120;
					break;
				case 1:
					boxX = 90;
					boxY = 149;
					break;
				case 2:
					boxX = 92;
					boxY = 178;
					break;
				case 3:
					boxX = 96;
					boxY = 149;
					break;
				default:
					break;
			}
			// List 11 must have length 1 when bit 8 of actionMask is set and 0 otherwise; a
			// mismatch replaces it with {-1}, which counts as empty, and sets gameState[17] to
			// expected-1.
			if(GameCanvas.gameState[14] + base == 11) {
				int expected = 0;
				if((GameCanvas.actionMask & 8) != 0) {
					expected = 1;
				}
				if(GameCanvas.optionLists[GameCanvas.gameState[14] + base].length != expected) {
					int[] emptyList = {-1};
					GameCanvas.optionLists[11] = emptyList;
					GameCanvas.gameState[17] = expected - 1;
				}
			}
			if(GameCanvas.gameState[16] == 1) {
				// A first entry of -1 marks an empty list, so itemCount becomes 0.
				if(GameCanvas.optionLists[GameCanvas.gameState[14] + base][0] == -1) {
					itemCount = 0;
				} else {
					itemCount = GameCanvas.optionLists[GameCanvas.gameState[14] + base].length;
				}
				selected = GameCanvas.gameState[17];
			} else if(GameCanvas.gameState[16] == 2) {
				if(GameCanvas.optionLists[GameCanvas.gameState[14] + base][0] == -1) {
					itemCount = 0;
				} else {
					itemCount = GameCanvas.optionLists[GameCanvas.gameState[14] + base].length;
				}
				selected = GameCanvas.extendedSelection;
			}
		}
		if(GameCanvas.gameState[16] == 1 && (GameCanvas.gameState[15] == 1 || GameCanvas.gameState[15] == 2 || GameCanvas.gameState[15] == 3) || GameCanvas.gameState[16] == 2 && GameCanvas.gameState[15] == 1) {
			// itemCount stays -1 unless a list was opened above, so this loop then draws nothing;
			// item j sits at boxY-2-(j+1)*21, e.g. 97 and 76 for slot 0.
			for(int j = 0; j < itemCount; j++) {
				if(GameCanvas.hintItem == j && GameCanvas.gameState[15] - 1 == GameCanvas.hintLevel && GameCanvas.gameState[14] == GameCanvas.hintSlot) {
					// uiFlags[8] is set only around the hinted item's button, so drawButton pulses
					// just that one.
					GameCanvas.uiFlags[8] = true;
				} else {
					GameCanvas.uiFlags[8] = false;
				}
				if(j != selected) {
					drawButton(g, boxX, boxY - 2 - (j + 1) * 21, boxW, boxH, 0);
				} else {
					drawButton(g, boxX, boxY - 2 - (j + 1) * 21, boxW, boxH, 1);
				}
				GameCanvas.uiFlags[8] = false;
			}
		}
		int textX = -1;
		int textY = -1;
		// Text anchors sit 50 pixels right of the matching button x.
		if((GameCanvas.gameState[16] == 1 || GameCanvas.gameState[16] == 2) && (GameCanvas.gameState[15] == 1 || GameCanvas.gameState[15] == 2 || GameCanvas.gameState[15] == 3)) {
			switch(GameCanvas.gameState[14]) {
				case 0:
					textX = 112;
					textY = 129;
					break;
				case 1:
					textX = 140;
					textY = 158;
					break;
				case 2:
					textX = 142;
					textY = 187;
					break;
				case 3:
					textX = 146;
					textY = 158;
					break;
				default:
					break;
			}
		}
		// In mode 1 the labels come from textBank through the list entries, with the selected item
		// in style 0.
		if(GameCanvas.gameState[16] == 1 && (GameCanvas.gameState[15] == 1 || GameCanvas.gameState[15] == 2 || GameCanvas.gameState[15] == 3)) {
			for(int j = 0; j < itemCount; j++) {
				if(j != GameCanvas.gameState[17]) {
					GameCanvas.font.setStyle(1);
				} else {
					GameCanvas.font.setStyle(0);
				}
				// The hinted item's style flips every 5 frames, overriding the selection style.
				if(GameCanvas.hintItem == j && GameCanvas.gameState[15] - 1 == GameCanvas.hintLevel && GameCanvas.gameState[14] == GameCanvas.hintSlot) {
					if(GameCanvas.frameCount % 10 > 4) {
						GameCanvas.font.setStyle(1);
					} else {
						GameCanvas.font.setStyle(0);
					}
				}
				GameCanvas.drawTextWithFont(g, GameCanvas.readPackedString(GameCanvas.textBank, GameCanvas.optionLists[GameCanvas.gameState[14] + base][j]), GameCanvas.font, textX, textY - 2 - (j + 1) * 21, boxW,
						j == selected, 3);
			}
		}
		// Mode 2 at level 1 shows generated labels: list 0 names the random choices, list 1 uses
		// strings 38 to 40 for rows 0 to 2, and lists 2 and 3 one fixed string each.
		if(GameCanvas.gameState[16] == 2 && GameCanvas.gameState[15] == 1) {
			String refer = "";
			for(int j = 0; j < itemCount; j++) {
				if(j == selected) {
					GameCanvas.font.setStyle(1);
				} else {
					GameCanvas.font.setStyle(0);
				}
				// Resource 66 is loaded the first time list 0 needs names.
				switch(listIndex) {
					case 0:
						if(GameCanvas.choiceNames == null) {
							GameCanvas.choiceNames = GameCanvas.readCompressedResource(66, true);
						}
						refer = GameCanvas.readPackedString(GameCanvas.choiceNames, GameCanvas.choiceIds[j]);
						break;
					case 1:
						switch(j) {
							case 0:
								refer = GameCanvas.readPackedString(GameCanvas.textBank, 38);
								break;
							case 1:
								refer = GameCanvas.readPackedString(GameCanvas.textBank, 39);
								break;
							case 2:
								refer = GameCanvas.readPackedString(GameCanvas.textBank, 40);
								break;
							default:
								break;
						}
						break;
					case 2:
						refer = GameCanvas.readPackedString(GameCanvas.textBank, 6);
						break;
					case 3:
						refer = GameCanvas.readPackedString(GameCanvas.textBank, 47);
						break;
					default:
						refer = "Invalid Depth for Extended Text String Setup";
						break;
				}
				if(GameCanvas.hintItem == j && GameCanvas.gameState[15] - 1 == GameCanvas.hintLevel && GameCanvas.gameState[14] == GameCanvas.hintSlot) {
					if(GameCanvas.frameCount % 10 > 4) {
						GameCanvas.font.setStyle(1);
					} else {
						GameCanvas.font.setStyle(0);
					}
				}
				GameCanvas.drawTextWithFont(g, refer, GameCanvas.font, textX, textY - 2 - (j + 1) * 21, boxW, j == selected, 3);
				// This runs on every frame, so pendingText is chosen again each frame while an
				// item of list 0 is selected.
				if(j == GameCanvas.extendedSelection) {
					switch(listIndex) {
						case 0:
							{
								if(GameCanvas.choiceTypes[j] == 0) {
									if(GameCanvas.textA == null) {
										GameCanvas.textA = GameCanvas.readCompressedResource(64, true);
									}
									GameCanvas.pendingText = GameCanvas.readPackedString(GameCanvas.textA, (GameCanvas.random.nextInt() & 0x7fffffff) % 20);
									break;
								}
								if(GameCanvas.choiceTypes[j] == 2) {
									if(GameCanvas.textB == null) {
										GameCanvas.textB = GameCanvas.readCompressedResource(63, true);
									}
									GameCanvas.pendingText = GameCanvas.readPackedString(GameCanvas.textB, (GameCanvas.random.nextInt() & 0x7fffffff) % 20);
									break;
								}
								if(GameCanvas.textC == null) {
									GameCanvas.textC = GameCanvas.readCompressedResource(67, true);
								}
								// For other types a random number is drawn and discarded before
								// the text is read from resource 67 by the choice id.
								GameCanvas.random.nextInt();
								GameCanvas.pendingText = GameCanvas.readPackedString(GameCanvas.textC, GameCanvas.choiceIds[j] + 0);
								break;
							}
						default:
							break;
					}
				}
			}
		} else {
			// Leaving mode 2 at level 1 clears extendedTextShown.
			GameCanvas.extendedTextShown = false;
		}
	}

	/** Draws a rectangle with a black shadow and a black outline in the given color. */
	public static void drawBorderedRect(Graphics g, int x, int y, int w, int h, int color) {
		// The black rectangle sits one pixel left of and below the colored one, so a one-pixel
		// black edge shows on the left and bottom.
		g.setColor(0);
		g.fillRect(x, y, w, h);
		g.setColor(color);
		// drawRect with w-1 and h-1 outlines exactly the colored rectangle's outer pixels.
		g.fillRect(x + 1, y - 1, w, h);
		g.setColor(0);
		g.drawRect(x + 1, y - 1, w - 1, h - 1);
	}

	/**
	 * Moves the menu cursor and scroll position according to the pressed keys.
	 * 
	 * @param count The number of visible rows; negative values are ignored.
	 */
	public static void handleMenuKeys(int count) {
		// A negative count leaves the menu unchanged.
		if(count < 0) {
			return;
		}
		int visible;
		// visible is the item count capped at count.
		if((visible = GameCanvas.menuState[3]) > count) {
			visible = count;
		}
		// Key mask 0x4004 moves the cursor up, then scrolls, then wraps to the end: 6 items with 4
		// visible wrap to cursor 3 and scroll 2, which is item 5.
		if((GameCanvas.inputBits & 0x4004) > 0) {
			GameCanvas.menuDirty = true;
			if(GameCanvas.menuState[1] > 0) {
				GameCanvas.needsRedraw = true;
				GameCanvas.menuState[7] = GameCanvas.menuState[1];
				GameCanvas.menuState[1]--;
			} else if(GameCanvas.menuState[2] > 0) {
				GameCanvas.needsRedraw = true;
				GameCanvas.menuState[2]--;
			} else {
				// wrap to the last item
				GameCanvas.needsRedraw = true;
				// menuState[7] keeps the cursor row from before each cursor move; a pure scroll
				// leaves it unchanged.
				GameCanvas.menuState[7] = GameCanvas.menuState[1];
				GameCanvas.menuState[1] = (byte) (visible - 1);
				GameCanvas.menuState[2] = (byte) (GameCanvas.menuState[3] - visible);
			}
		}
		// Up and down are both tested, so pressing both in one frame applies both moves.
		if((GameCanvas.inputBits & 0x20100) > 0) {
			GameCanvas.menuDirty = true;
			if(GameCanvas.menuState[1] < visible - 1) {
				GameCanvas.needsRedraw = true;
				GameCanvas.menuState[7] = GameCanvas.menuState[1];
				GameCanvas.menuState[1]++;
			} else if(GameCanvas.menuState[2] < GameCanvas.menuState[3] - visible) {
				GameCanvas.needsRedraw = true;
				GameCanvas.menuState[2]++;
			} else {
				// wrap to the first item
				GameCanvas.needsRedraw = true;
				GameCanvas.menuState[7] = GameCanvas.menuState[1];
				GameCanvas.menuState[1] = 0;
				GameCanvas.menuState[2] = 0;
			}
		}
		// Column moves set menuDirty but not needsRedraw; with menuState[6] at 0, as after
		// resetCursor, a left press stores -1.
		if((GameCanvas.inputBits & 0x8010) > 0) {
			GameCanvas.menuDirty = true;
			if(GameCanvas.menuState[5] > 0) {
				GameCanvas.menuState[5]--;
			} else {
				GameCanvas.menuState[5] = (byte) (GameCanvas.menuState[6] - 1);
			}
		}
		if((GameCanvas.inputBits & 0x10040) > 0) {
			GameCanvas.menuDirty = true;
			if(GameCanvas.menuState[5] < GameCanvas.menuState[6] - 1) {
				GameCanvas.menuState[5]++;
				// The early return only skips the wrap to column 0, since this is the last key
				// test.
				return;
			}
			GameCanvas.menuState[5] = 0;
		}
	}

	/** Resets the menu cursor state and requests a redraw. */
	public static void resetCursor() {
		// menuState[0] and [7] are left as they are; the item count becomes 0, so drawMenuList
		// draws no rows until enterMenu sets it again.
		GameCanvas.menuState[1] = 0;
		GameCanvas.menuState[2] = 0;
		GameCanvas.menuState[3] = 0;
		GameCanvas.menuState[4] = 0;
		GameCanvas.menuState[5] = 0;
		GameCanvas.menuState[6] = 0;
		GameCanvas.menuDirty = true;
		GameCanvas.needsRedraw = true;
	}
}

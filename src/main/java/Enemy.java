/*
 * Animates a sprite, holds its position in fixed point relative to a chain of parent sprites, and
 * reads its animation data from a Label. update advances frameTick and frame using the Label's
 * per-frame durations, and wraps back to frame 0. draw sums the ancestor offsets and renders the
 * sprite. getAnchor and getPoints read marker points and the bounding box of the current frame. A
 * negative frameTick switches to a static mode, in which action names a module or frame names a
 * plain frame.
 */
import javax.microedition.lcdui.Graphics;

final class Enemy
{

	int x;	// fixed point, 8 fractional bits
	int y;	// fixed point, 8 fractional bits
	int facing; // bit 0: horizontal flip

	Label label;
	int action; // current animation, -1 for none
	int frame;
	int frameTick;
	private int[] bounds;
	
	/**
	 * Draw adds up the x and y of every ancestor before dropping the fractional bits.
	 */
	Enemy parent; // positions are relative to the parent chain
	/**
	 * Leaves label null, so draw and update return at once; getPoints allocates bounds lazily.
	 */
	Enemy(){}

	Enemy(Label label, int x, int y, Enemy father)
	{
		// Whole pixels become fixed point, so 3 is stored as 768.
		this.x = x<<8;
		this.y = y<<8;
		this.label = label;
		bounds = new int[4];
		parent = father;
	}
	
	final void setAnim(int animId)
	{
		// Reselecting the running animation keeps its frame and tick, so it can be called every
		// tick without restarting.
		if (animId != action){
			action = animId;
			frame = 0;
			frameTick = 0;
		}
	}
	
	final boolean isFinished(){
		if(action < 0)
			return true;	
		
		// The low byte of animLengths is the frame count; a frame with zero duration counts as
		// finished as soon as it is reached.
		if(frame != (label.animLengths[action] & 0xFF) - 1)
			return false;
		
		
		int duration;

		if((duration = label.frameDuration(action, frame)) != 0)
			if(frameTick != duration - 1)
				return false;
		return true;
	}
	
	final int frameFor(int anim)
	{
		int ticks = 0;
		// Sums every frame's duration, giving the ticks in one loop, for example 2+2+4 gives 8.
		int frms = label.animLengths[anim] & 0xFF;
		for (int i = 0; i < frms; i++)
			ticks += label.frameDuration(anim, i);
		return ticks;
	}
	
	final void draw(Graphics g)
	{
		if (label == null)
			return;
		
		int xx = x;
		int yy = y;
		
		for (Enemy sf = parent; sf != null; sf = sf.parent)
		{
			xx+=sf.x;
			yy+=sf.y;
		}
		
		// The arithmetic shift floors, so -384 (-1.5 pixels) becomes -2.
		xx >>= 8;
		yy >>= 8;

		// A negative frameTick switches the mode: action is then drawn as a single module and frame
		// as a single frame.
		if (frameTick >= 0)
		{
			label.drawFrame(g, action, frame, xx, yy, facing, 0, 0);
			return;
		}
		
		if (action >= 0)
		{
			label.drawModule(g, -1, action, xx, yy, facing);
			return;
		}
		
		if (frame >= 0)
		{
			label.drawFrame(g, -1, frame, xx, yy, facing, 0, 0);
			return;
		}
	}
	
	// position of the given marker (a frame object without size) in the current frame
	final int[] getAnchor(int point)
	{
		int[] pt = new int[2];

		// Uses this sprite's own position only and ignores parents.
		pt[0] = x>>8;
		pt[1] = y>>8;
	
		// Each animation-frame record is 5 bytes: byte 0 is the frame index, bytes 2 and 3 are the
		// x and y offsets, and byte 4 holds the flags.
		int base=(label.animOffsets[action] + frame) * 5;
		int frmObjN = label.animData[base] & 0xFF;	
		int objPoint = point;
		
		if ((facing & 0x01) != 0)
			pt[0] -= label.animData[base+2];
		else
			pt[0] += label.animData[base+2];
		
		pt[1] += label.animData[base+3];
		
		int OBJ6 = label.frameParts[frmObjN] & 0xFF;
		for (int i = 0; i < OBJ6; ++i)
		{ 
			// Each part is 4 bytes; its module index is byte 0, with bits 6 and 7 of byte 3
			// supplying bits 8 and 9.
			int idx = (label.frameOffsets[frmObjN] + i) << 2;
			int OBJ34Y5X;
			int modeAndRenSprIdx_h;
			int renSprIdx;
			OBJ34Y5X = label.frameData[idx + 3] & 0xFF;
			OBJ34Y5X <<= 2;
			OBJ34Y5X &= 0x0300;
		
			modeAndRenSprIdx_h = label.frameData[idx] & 0xFF;	
			modeAndRenSprIdx_h |= OBJ34Y5X;
			
			renSprIdx = modeAndRenSprIdx_h;
			
			int w = (label.moduleWidths[renSprIdx] & 0xFF);
			int h = (label.moduleHeights[renSprIdx] & 0xFF);

			// Parts with a zero-sized module are markers, counted in order, so point 1 picks the
			// second; null results if there are fewer.
			if(w <= 0 || h <= 0)
			{
				if (objPoint == 0)
				{
					if ((facing & 0x01) != 0)
						pt[0] -= label.frameData[(idx) + 1];
					else
						pt[0] += label.frameData[(idx) + 1];
					pt[1] += label.frameData[(idx) + 2];
					return pt;
				}
				--objPoint;	    
			}
		}
		return null;
	}
	
	final void update()
	{
		if (label == null)
			return;
	
		if (frameTick < 0)
			return;
			
		int duration;
		// Zero duration holds the current frame forever.
		if ((duration = label.frameDuration(action, frame)) == 0)
			return;
		
		++frameTick;
		
		// With duration 3, the tick goes to 1, then 2, then reaching 3 resets it and advances the
		// frame.
		if (duration > frameTick)
			return;
		
		frameTick = 0;
		++frame;
			
		if (frame >= (label.animLengths[action] & 0xFF))
			frame = 0;
	}
	
	final int[] getPoints(){
	
		if (bounds == null)
			bounds = new int[4];
			
		if (label != null)
		{
			if (frameTick >= 0)
			{
				int base = (label.animOffsets[action] + frame) * 5;
				int frmObjN = label.animData[base] & 0xFF;
				int offX;
				if ((facing & 0x01) != 0)
					offX = 0 + label.animData[base + 2];
				else
					offX = 0 - label.animData[base + 2];
				int offY = 0 - label.animData[base + 3];
				// The frame's own flip bits (low 4) are combined with the sprite's facing.
				label.getFrameBox(bounds, frmObjN, x, y, facing ^ label.animData[base + 4] & 0xF, offX, offY);
			}
			else
				if (action >= 0){
				
					Label data = this.label;
					int[] dest = bounds;
					int x = this.x;
					int y = this.y;
					int anim = this.action;
					
					dest[0] = x;
					dest[1] = y;
					// The module's size is shifted into fixed point to match x and y.
					dest[2] = x + ((data.moduleWidths[anim] & 0xFF)<<8);
					dest[3] = y + ((data.moduleHeights[anim] & 0xFF)<<8);
				}
				else
					if (frame >= 0)
						label.getFrameBox(bounds, frame, x, y, facing, 0, 0);
		}
		return bounds;
	} 
	
	final void drawAt(Graphics g, int x, int y, int seq)
	{
		// Stored unshifted, so callers must pass fixed-point coordinates.
		this.x = x;
		this.y = y;
		setAnim(seq);
		draw(g);
	}

}

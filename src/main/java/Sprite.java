import javax.microedition.lcdui.Graphics;

final class Sprite
{

	int x;	// fixed point, 8 fractional bits
	int y;	// fixed point, 8 fractional bits
	int flags; // bit 0: horizontal flip

	e data;
	int anim;
	int frame;
	int frameTick;
	private int[] bounds;
	
	/**
	 * Paint adds up the x and y of every ancestor before dropping the fractional bits.
	 */
	Sprite parent; // positions are relative to the parent chain
	Sprite(){}

	Sprite(e data, int x, int y, Sprite father)
	{
		this.x = x<<8;
		this.y = y<<8;
		this.data = data;
		bounds = new int[4];
		parent = father;
	}
	
	final void setAnim(int animId)
	{
		// The frame and tick are reset only when the animation actually changes, so setting the
		// same animation again does not restart it.
		if (animId != anim){
			anim = animId;
			frame = 0;
			frameTick = 0;
		}
	}
	
	final boolean isFinished(){
		if(anim < 0)
			return true;	
		
		if(frame != (data.f[anim] & 0xFF) - 1)
			return false;
		
		
		int duration;

		// A frame duration of 0 counts as finished at any tick.
		if((duration = data.a_4(anim, frame)) != 0)
			if(frameTick != duration - 1)
				return false;
		return true;
	}
	
	final int totalTicks(int anim)
	{
		int ticks = 0;
		int frms = data.f[anim] & 0xFF;
		for (int i = 0; i < frms; i++)
			ticks += data.a_4(anim, i);
		return ticks;
	}
	
	final void paint(Graphics g)
	{
		if (data == null)
			return;
		
		int xx = x;
		int yy = y;
		
		for (Sprite sf = parent; sf != null; sf = sf.parent)
		{
			xx+=sf.x;
			yy+=sf.y;
		}
		
		xx >>= 8;
		yy >>= 8;

		// A negative frameTick switches the mode: anim is then drawn as a single module and frame
		// as a single frame.
		if (frameTick >= 0)
		{
			data.a(g, anim, frame, xx, yy, flags, 0, 0);
			return;
		}
		
		if (anim >= 0)
		{
			data.a(g, -1, anim, xx, yy, flags);
			return;
		}
		
		if (frame >= 0)
		{
			data.a(g, -1, frame, xx, yy, flags, 0, 0);
			return;
		}
	}
	
	// position of the given marker (a frame object without size) in the current frame
	final int[] getPoint(int point)
	{
		int[] pt = new int[2];

		pt[0] = x>>8;
		pt[1] = y>>8;
	
		// Each frame record takes 5 bytes: the object index, then the x and y offsets at +2 and
		// +3, then flags at +4.
		int base=(data.b_2[anim] + frame) * 5;
		int frmObjN = data.g[base] & 0xFF;	
		int objPoint = point;
		
		// With a horizontal flip, the x offsets are mirrored.
		if ((flags & 0x01) != 0)
			pt[0] -= data.g[base+2];
		else
			pt[0] += data.g[base+2];
		
		pt[1] += data.g[base+3];
		
		int OBJ6 = data.c[frmObjN] & 0xFF;
		for (int i = 0; i < OBJ6; ++i)
		{ 
			int idx = (data.a_4[frmObjN] + i) << 2;
			int OBJ34Y5X;
			int modeAndRenSprIdx_h;
			int renSprIdx;
			OBJ34Y5X = data.e[idx + 3] & 0xFF;
			// Bits 6 and 7 of the fourth byte become bits 8 and 9 of the module index, so up to
			// 1024 modules can be addressed.
			OBJ34Y5X <<= 2;
			OBJ34Y5X &= 0x0300;
		
			modeAndRenSprIdx_h = data.e[idx] & 0xFF;	
			modeAndRenSprIdx_h |= OBJ34Y5X;
			
			renSprIdx = modeAndRenSprIdx_h;
			
			int w = (data.a_3[renSprIdx] & 0xFF);
			int h = (data.b[renSprIdx] & 0xFF);

			// Modules with zero size serve as markers; point counts only these, in order.
			if(w <= 0 || h <= 0)
			{
				if (objPoint == 0)
				{
					if ((flags & 0x01) != 0)
						pt[0] -= data.e[(idx) + 1];
					else
						pt[0] += data.e[(idx) + 1];
					pt[1] += data.e[(idx) + 2];
					return pt;
				}
				--objPoint;	    
			}
		}
		return null;
	}
	
	final void advanceFrame()
	{
		if (data == null)
			return;
	
		if (frameTick < 0)
			return;
			
		int duration;
		// A duration of 0 holds the current frame.
		if ((duration = data.a_4(anim, frame)) == 0)
			return;
		
		++frameTick;
		
		if (duration > frameTick)
			return;
		
		frameTick = 0;
		++frame;
			
		// The animation loops back to frame 0 after the last frame.
		if (frame >= (data.f[anim] & 0xFF))
			frame = 0;
	}
	
	final int[] getBox(){
	
		if (bounds == null)
			bounds = new int[4];
			
		if (data != null)
		{
			if (frameTick >= 0)
			{
				int base = (data.b_2[anim] + frame) * 5;
				int frmObjN = data.g[base] & 0xFF;
				int offX;
				if ((flags & 0x01) != 0)
					offX = 0 + data.g[base + 2];
				else
					offX = 0 - data.g[base + 2];
				int offY = 0 - data.g[base + 3];
				// The frame's own flip bits (low 4) are combined with the sprite's flags.
				data.a(bounds, frmObjN, x, y, flags ^ data.g[base + 4] & 0xF, offX, offY);
			}
			else
				if (anim >= 0){
				
					e data = this.data;
					int[] dest = bounds;
					int x = this.x;
					int y = this.y;
					int anim = this.anim;
					
					dest[0] = x;
					dest[1] = y;
					// Module width and height are shifted into fixed point to match x and y.
					dest[2] = x + ((data.a_3[anim] & 0xFF)<<8);
					dest[3] = y + ((data.b[anim] & 0xFF)<<8);
				}
				else
					if (frame >= 0)
						data.a(bounds, frame, x, y, flags, 0, 0);
		}
		return bounds;
	} 
	
	/**
	 * The x and y values here are stored exactly as passed, without the << 8 that the constructor
	 * applies.
	 */
	final void draw(Graphics g, int x, int y, int seq)
	{
		this.x = x;
		this.y = y;
		setAnim(seq);
		paint(g);
	}

}

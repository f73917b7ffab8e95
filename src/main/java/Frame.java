public final class Frame {
	
	// set when the frame uses 12 bit offsets
	public boolean hasExtended;
	// the tile placement offsets
	public int dx, dy;
	public int srcX, srcY, width, height;
	
	/**
	 * Reads one placement record: a flag byte, then either two single-byte offsets or three bytes
	 * packing two 12-bit offsets. Offsets are sign-magnitude, not two's complement.
	 */
	public Frame(Game game)
	{
		// read the flag byte
		int flags = Game.readSegmentByte();

	    // test if frame is extended
	    hasExtended = (flags & 0x10) >> 4 == 1;

	    // extended case
	    if(hasExtended)
	    {
		// read the next 3 bytes holding the 12 bit x and y
		int first = Game.readSegmentByte();
		int second = Game.readSegmentByte();
		int third = Game.readSegmentByte();

		// Bytes 0x12, 0x34, 0x56 give dx 0x123 and dy 0x456.
		dx = ((first & 0xff) << 4) | ((second & 0xf0) >> 4);
		dy = ((second & 0x0f) << 8) | (third & 0xff);
		
		// fixup signed negative x using last bit to negate
		if( (dx & 0x800) > 0)	
		{
		    // keep the absolute value
		    dx = dx & 0x7ff;
		    
		    // negate value to make it negative again
		    dx = -dx;
		}

		// fixup signed negative y using last bit to negate
		if( (dy & 0x800) > 0)	
		{
		    // keep the absolute value
		    dy = dy & 0x7ff;
		    
		    // negate value to make it negative again
		    dy = -dy;
		}
	    }
	    else
	    {
		// read normal frame information
		int rawX = Game.readSegmentByte();
		int rawY = Game.readSegmentByte();

		// if bit 7 is set, the value is negative
		dx = rawX & 0xff;
		dy = rawY & 0xff;
		
		// 0x85 reads as -5, and 0x80 gives 0.
		if( (dx & 0x80) > 0)	
		{
		    // keep the absolute value
		    dx = dx & 0x7f;
		    
		    // negate value to make it negative again
		    dx = -dx;
		}
		
		if( (dy & 0x80) > 0)	
		{
		    // keep the absolute value
		    dy = dy & 0x7f;
		    
		    // negate value to make it negative again
		    dy = -dy;
		}
	    }
	}
}

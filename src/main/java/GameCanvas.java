import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements Screen
{
    public int musicId;
    
    public GameCanvas() {
        setFullScreenMode(true);
        // -1 means no music track has been chosen yet.
        musicId = -1;
    }
    
    // * * * CFB-based graphics loading * * *

    public static byte[][] imageData;
    
    public static int resourceGroup = 0;
    public static int[] imageOffsets;
    public static int imageCount = 0;
    
    public final void playSound(int soundId, boolean repeat)
    {
    	SoundManager.playById(soundId);
    }

    public final void stopSound()
    {
    	SoundManager.stopSound();
    }
    
    public static final void vibrate(int t)
    {
    	if (Game.settings.soundVibrationOn[1])
    		GMIDlet.display.vibrate(t);
    }
    
    // Unpacks the CFB for this level from its binary container file
    public static final void loadResourceGroup(int resgroup_id)
    {
    	// The group is stored before loading, because getImageData later picks its reload path
    	// from it.
    	resourceGroup = resgroup_id;
		DataInputStream in = null;
		try
		{
			
			// Groups 1-4: CFB container "/im"
			if (resourceGroup == 1 || resourceGroup == 4 || resourceGroup == 2 || resourceGroup == 3)
			{
		    	in = new DataInputStream(Game.midlet.getClass().getResourceAsStream("/im"));
		    	
		    	// Total images
		    	imageCount = in.readByte();
		    	// Groups 2-4 skip leading CFBs
				if (resourceGroup == 2 || resourceGroup == 4 || resourceGroup == 3)
				{
					// Skip the first 19 CFBs
					for (int i = 0; i < 19; i++)
					{
						in.readByte();
						// Block lengths are unsigned 16-bit values, so they are masked with
						// 0xffff.
						int blockLength = in.readShort() & 0xffff;
						in.skipBytes(blockLength);
					}
					
					if (resourceGroup == 3 || resourceGroup == 4)
					{
						// Skip the next 16 CFBs
						for (int i = 0; i < 16; i++)
						{
							in.readByte();
							int blockLength = in.readShort() & 0xffff;
							in.skipBytes(blockLength);
						}
			    		
			    		if (resourceGroup == 4)
			    		{
			    			// Skip the next 3 CFBs
					    	for (int i = 0; i < 3; i++)
							{
								in.readByte();
								int blockLength = in.readShort() & 0xffff;
								in.skipBytes(blockLength);
							}
			    		}
					}
				}
				
		    	imageData = new byte[imageCount][];
		    	
		    	for (int i = 0; i < imageCount; i++)
		    	{
		    		{
			    		in.readByte();
			    		int blockLength = in.readShort() & 0xffff;
			    		imageData[i] = new byte[blockLength];
						in.readFully(imageData[i]);
					}
		    	}
		    	
		    	in.close();
			}
			// Other groups: binpack container
			else
			{
    	    	// Gets the image container as a jar-packaged resource
           		in = new DataInputStream(Game.midlet.getClass().getResourceAsStream("/" + resourceGroup + ".bin"));
		    	
		    	// Image count
		    	imageCount = in.readUnsignedShort();
		    	
		    	// Offset table
		    	imageOffsets = new int[imageCount + 1];
		    	
		    	// Read image offsets
		    	for (int i = 0; i <= imageCount; i++)
		    	{
		    		// Offsets are 24-bit values: a big-endian short followed by a byte, for
		    		// example 0x0001 and 0x20 give 0x120, which is 288.
		    		imageOffsets[i] = (in.readUnsignedShort() << 8) | in.readUnsignedByte();
		    	}
		    	
		    	// Create byte array to load all images into
		    	imageData = new byte[imageCount][];
	
		    	// Per-image container
		    	byte[] tmp;
		    	
		    	// Read each image data into a separate byte array
		    	for (int i = 0; i < imageCount; i++)
		    	{
		    		// Image i spans from offsets[i] to offsets[i+1], so the table has imageCount+1
		    		// entries.
		    		int length = imageOffsets[i + 1] - imageOffsets[i];
			    	tmp = new byte[length];
			    	
			    	in.readFully(tmp);
			    	
			    	imageData[i] = tmp;
		    	}
		    	
		    	// Free stream
		    	in.close();
		    	in = null;
			}
		}
		catch(Exception e)
    	{
    		e.printStackTrace();
    	}
		finally
		{
			try { in.close(); }
			catch (Exception e) {}
		}
    }
    
    public static final Image getImage(int index)
    {
    	return loadImage(index, true);
    }
    
    public static final Image getRecoloredImage(int index, int[] pal)
    {
    	// Release is requested here, so a cached copy is given away and its slot cleared.
    	return Game.loadImage(getImageData(index, true, pal));
    }

    // Creates and returns a new, immutable image with given arguments
	public static final Image loadImage(int index, boolean releaseData)
	{
		return createImage(index, releaseData, null);
	}
	    
	public static final Image createImage(int index, boolean releaseData, int[] pal)
	{
		return Game.loadImage(getImageData(index, releaseData, pal));
	}
	
	public static final void releaseImage(int index)
	{
		imageData[index] = null;
		
		System.gc();
	}

	public static final byte[] getImageData(int index, boolean releaseData, int[] pal)
	{
		try
		{
			byte[] ret;
			
			// If not in memory - lookup and load
			if (imageData[index] == null)
			{
				DataInputStream in;

				// This reopens the file and repeats the same skip pattern used in
				// loadResourceGroup, so the two must stay in step.
				if ((resourceGroup == 1) || (resourceGroup == 4) || (resourceGroup == 2) || (resourceGroup == 3))
				{
			    	in = new DataInputStream(Game.midlet.getClass().getResourceAsStream("/im"));
			    	
			    	// skip image count
			    	in.readByte();
					{
						// Skip the first 19 CFBs
						for (int i = 0; (resourceGroup == 2 || resourceGroup == 4 || resourceGroup == 3) && i < 19; i++)
						{
							in.readByte();
							int blockLength = in.readShort() & 0xffff;
							in.skipBytes(blockLength);
						}
						
						if (resourceGroup == 3 || resourceGroup == 4)
						{
							// Skip the next 16 CFBs
							for (int i = 0; i < 16; i++)
							{
								in.readByte();
								int blockLength = in.readShort() & 0xffff;
								in.skipBytes(blockLength);
							}
				    		
				    		if (resourceGroup == 4)
				    		{
				    			// Skip the next 3 CFBs
						    	for (int i = 0; i < 3; i++)
								{
									in.readByte();
									int blockLength = in.readShort() & 0xffff;
									in.skipBytes(blockLength);
								}
				    		}
						}
					}
					
			    	// Skip all previous images
			    	for (int i = 0; i < index; i++)
			    	{
			    		in.readByte();
			    		int blockLength = in.readShort() & 0xffff;
			    		in.skipBytes(blockLength);
			    	}
			    	
			    	in.skipBytes(1);
		    		int blockLength = in.readShort() & 0xffff;

			    	ret = new byte[blockLength];
			    	in.readFully(ret);
			    	
			    	in.close();
				}
				else
				{
		        	// Find and open the image container
           			in = new DataInputStream(Game.midlet.getClass().getResourceAsStream("/" + resourceGroup + ".bin"));
					
			    	// Skip the header and all previous images
			    	int offset = (imageCount + 1) * 3 + 2;
			    	for (int i = 0; i < index; i++)
			    		offset += imageOffsets[i + 1] - imageOffsets[i];
			    	
			    	in.skipBytes(offset);
			    		
			    	// Allocate space for image
			    	ret = new byte[imageOffsets[index + 1] - imageOffsets[index]];
			    	
			    	// Read into array
			    	in.readFully(ret);
			    	
			    	// Free stream
			    	in.close();
				}
			}
			else
			{
		    	// Make and fill new array with image's data
		    	if (!releaseData)
		    	{
		    		ret = new byte[imageData[index].length];
		    		System.arraycopy(imageData[index], 0, ret, 0, ret.length);
		    	}
		    	else
		    	{
		    		// Return reference to the stored image and release it
		    		ret = imageData[index];
		    		releaseImage(index);
		    	}
			}
			
			if (pal != null && pal.length > 0)
			{
				// The palette is written into the returned array in place.
				Game.writePalette(ret, pal);
			}
			
			return ret;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Returns null on any failure, including an index out of range or imageData being
			// null.
			return null;
		}
	}
	
	public static final void releaseAllImages()
	{
		if (imageData == null)
			return;
		
		for (int i = 0; i < imageData.length; ++i)
		{
			if (imageData[i] != null)
				imageData[i] = null;
		}
		imageData = null;
		imageOffsets = null;
		imageCount = 0;
		
		System.gc();
	}
}

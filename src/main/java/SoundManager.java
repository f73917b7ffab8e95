import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * One shared listener instance receives events from every player this class creates; all state is
 * static, so constructing more instances only re-runs the platform checks.
 */
public final class SoundManager implements PlayerListener
{
	// Maps sound IDs to sound resource #
	private static int[] soundIndex = null;
	
	public static boolean isW910i = false;
	public static boolean isZ750i = false;
	
	/**
	 * A negative level means the player's own volume is left untouched; startPlayer only sets a
	 * level when this is zero or more.
	 */
	private static int volumeLevel = -1;
		
	public static Object[] soundData;
	
	private static final String[] mimeSubtypes = { "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };
	
	private static Player currentPlayer  = null;
	
	/**
	 * A negative value means no player is tracked; stopCurrentPlayer and failed starts reset it to
	 * -1.
	 */
	public static volatile int currentSoundId = -1;
	
	/**
	 * Creating this instance runs the constructor once at class load, which sets the isW910i and
	 * isZ750i flags.
	 */
	private static final SoundManager listener = new SoundManager();

	static
	{
		byte[] defaultVolumes = { 33, 66, 100 };
	}
	
	public SoundManager()
	{
		try
		{
			String platform = System.getProperty("microedition.platform");
			// Without the platform property both device flags stay false.
			if (platform == null)
				return;
			
			boolean isK770 = platform.toUpperCase().startsWith("SONYERICSSONK770");
			boolean isK850i = platform.toUpperCase().startsWith("SONYERICSSONK850I");
			
			isW910i = platform.toUpperCase().startsWith("SONYERICSSONW910I");
			isZ750i = platform.toUpperCase().startsWith("SONYERICSSONZ750I");
			
			if (isW910i || isZ750i)
			{
				byte[] sonyVolumes = { 55, 75, 99 };
			}
			
			boolean isNokia6288 = platform.toUpperCase().startsWith("NOKIA6288");
			if (isNokia6288)
			{
				byte[] nokiaVolumes = { 5, 55, 100 };
			}
		}
		catch(Exception e)
		{
		}
	}

	// Debug output hook; prints nothing
	private static void debugLog(String s)
	{
	}

	private static final void setLoop(Player p, int soundId) throws Exception
	{
		// IDs 0 to 3 loop forever (count -1, as setLoopCount takes it); other IDs play once.
		int loopCount = soundId <= 3 ? -1 : 1;
		debugLog("handleLoop() : " + loopCount);
		p.setLoopCount(loopCount);
	}

	public static final void stopSound()
	{
		SoundManager.stopCurrentPlayer();
	}

	private static final void stopCurrentPlayer()
	{
		// The player is released whether or not an ID is still tracked; the ID is always reset below.
		if (currentPlayer != null)
		{
			try { currentPlayer.stop(); }
			catch (Exception e) { debugLog("stop EXC: " + e.toString()); }
			
			try { currentPlayer.deallocate(); }
			catch (Exception e) { debugLog("deallocate EXC: " + e.toString()); }
			
			try { currentPlayer.close(); }
			catch (Exception e) { debugLog("close EXC: " + e.toString()); }
			
			currentPlayer = null;
		}
		
		currentSoundId = -1;
	}
	
	// Plays sound by id
	public static final void playById(int soundId)
	{
		// soundIndex entries of -1 mark IDs no sound was mapped to.
		if (soundIndex == null || soundId < 0 || soundId >= soundIndex.length || soundIndex[soundId] < 0)
		{
			debugLog ("Unknown snd id: " + soundId + ", returning");
			return;
		}
		
		if (!Game.settings.soundVibrationOn[0])
			return;
		
		debugLog ("-- playSound(" + soundId + ") --");
		
		// IDs above 3 are effects; IDs 0 to 3 are the looping music.
		boolean isEffect = soundId > 3;
		debugLog ("isSfx : " + isEffect);
		
		int soundNumber = soundIndex[soundId];
		debugLog ("Sound ID " + soundId + " maps to #" + soundNumber);
		
		try
		{
			// the same sound may already be playing (player active)
			if (currentSoundId >= 0)
			{
				// effect is running, don't abort it
				if ( currentPlayer != null && currentPlayer.getState() == Player.STARTED)
				{
					// same sound is playing, dont care
					if (soundId == currentSoundId)
						return;
					
					// don't abort non-recurring effects
					if (isEffect)
						return;
					
					stopCurrentPlayer();
				}
				currentSoundId = -1;
			}
			
			// stop player if still set
			if (currentPlayer != null)
				stopCurrentPlayer();
			
			// Byte arrays are sampled audio played through a Player; anything else is a tone
			// triple played with Manager.playTone and not tracked.
			if (soundData[soundNumber] instanceof byte[])
			{
				// load snd data by resource index (id)
				currentPlayer = loadPlayer(soundNumber);
		    	
		    	// set loop count by sound id
		    	if (currentPlayer != null)
		    		setLoop(currentPlayer, soundId);
		    	
		    	// returns true on success
		    	if (startPlayer(currentPlayer))
		    	{
		    		currentSoundId = soundId;
		    		debugLog ("lpSndIdx: " + currentSoundId);
		    	}
		    	else // play fail; nullify current
		    	{
			    	currentSoundId = -1;
			    	
			    	// If loadPlayer returned null, this throws and is caught below, which still
			    	// leaves the player field null.
			    	currentPlayer.removePlayerListener(listener);
		    		currentPlayer = null;
		    	}
			} else {
				short[] tone = (short[])soundData[soundNumber];
				try {
					// The triple holds note, duration and volume, in the order Manager.playTone
					// takes them.
					Manager.playTone(tone[0], tone[1], tone[2]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			debugLog("playSndEXC!!!: " + e.toString());
		}
	}

	private static boolean startPlayer(Player p)
	{
		if (p != null)
    	{
	    	try
	    	{
			    p.addPlayerListener(listener);
		    	
		    	debugLog("STATE: " + p.getState());
		    	// Prefetch comes before the volume change so the control acts on an acquired
		    	// player.
		    	p.prefetch();
		    	
		    	// Set volume
		    	VolumeControl vc;
		    	if (volumeLevel >= 0 && (vc = (VolumeControl)p.getControl("VolumeControl")) != null)
		    	{
		    		vc.setLevel(volumeLevel);
		    		debugLog("vol set: " + volumeLevel);
		    	}
		    	
	    		p.start();
	    		return true;
	    	}
	    	catch (Exception e)
	    	{
	    		debugLog("startsndEXC1: " + e.toString());
	    	}
    	}
		
		if (p != null)
		{
			// On failure the listener is removed and the player closed, so the caller gets no open
			// player back.
			try { p.removePlayerListener(listener); }
			catch (Exception e) { debugLog("startsndEXC2: " + e.toString()); }
		
			try	{ p.close(); }
			catch(Exception e) { debugLog("startsndEXC3: " + e.toString()); }
		}
    	
    	return false;
	}

	// Creates a player for the sound resource #
	private static final Player loadPlayer(int soundNumber)
	{
		debugLog("loadSound(#" + soundNumber + ")");
		
		// sound data read in earlier
		byte[] data = (byte[])soundData[soundNumber];
		// create player from raw data as wav/mid/../(mime)
		Player p = createPlayer(data);
		return p;
	}
	
	// The last byte of the data selects the mime subtype
	private static final Player createPlayer(byte[] data)
	{
		Player p = null;
		
		// The last byte is left out of the audio stream because it holds the mime-subtype index.
		InputStream in = new ByteArrayInputStream(data, 0, data.length - 1);
        try
        {
        	// A last byte past the table's end throws and leads to the catch below, which returns
        	// null.
        	p = Manager.createPlayer(in, "audio/" + mimeSubtypes[data[data.length - 1]]);
        	p.realize();
            p.addPlayerListener(listener);
        }
        catch(Exception e)
        {
        	debugLog ("realize EXC: " + e.toString());
        	e.printStackTrace();
        	// If createPlayer itself threw, p is null; the NullPointerException is caught and p
        	// stays null.
        	try { p.close(); p = null; }
        	catch (Exception te) { p = null; }
        }
        finally
        {
        	try { in.close(); }
        	catch(IOException e) {}
        }
        return p;
	}
	
	// Reads the sound index & data from the stream
	public static final void readSounds(DataInputStream in) throws IOException
	{
		Object data = null;
		short n = in.readShort();
		debugLog("- reading " + n + " sounds -");
		
		soundData = new Object[n];
		// An ID is one signed byte, so IDs 0 to 127 can be mapped; a negative ID throws here and the
		// outer catch ends the loop.
		soundIndex = new int[128];
		
		for (int i = 0; i < soundIndex.length; i++)
			soundIndex[i] = -1;

		int soundId, count;
		
		// Any exception ends the read silently, leaving the remaining slots null.
		for (int i = 0; i < n; i++) try
		{
			switch (in.readByte())
			{
			case 0x05:
				short tone[] = new short[3];
				tone[0] = in.readByte();
				tone[1] = in.readShort();
				tone[2] = in.readByte();
				data = tone;
				break;
				
			case 0x04:
				count = in.readShort();
				// One extra byte is read: the trailing mime-subtype index used by createPlayer.
				data = new byte[count + 1];
				in.readFully((byte[])data);
				break;
			
			default:
				// An unknown record type stops reading; later entries stay null.
				return;
			}
			
			// Read Sound ID list for the sound
			count = in.readShort();
			
			soundData[i] = data;
			
			while ( (count--) > 0)
			{
				soundId = in.readByte();
				debugLog("Sound ID:" + soundId + " maps to sound #" + i);
				
				soundIndex[soundId] = i;
			}
			
			// skip trailing short
			in.readShort();
		}
		catch(Exception e)
		{
			return;
		}
	}
	
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		debugLog("-- PLUPD: " + event + " at " + System.currentTimeMillis());
		
		// volume correction for W910i/Z750i
		if ((isW910i || isZ750i) && event.equals(PlayerListener.VOLUME_CHANGED))
		{
			VolumeControl vc;
			if ((vc = (VolumeControl)player.getControl("VolumeControl")) != null)
			{
				int level = vc.getLevel();
				debugLog("getLeveL: " + level);
				// On these devices the level is held at one above volumeLevel whenever a volume
				// change is reported.
				if (level != volumeLevel + 1)
					vc.setLevel(volumeLevel + 1);
			}
		}
	}
}

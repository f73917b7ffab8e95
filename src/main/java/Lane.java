import javax.microedition.lcdui.Image;

/**
 * Plain data holder with no methods. pattern starts with three zeroed slots.
 */
public final class Lane {

	public Image image;
	// [animation index, animation frame, tile number]
	public Frame[][][] frames;
	public int[] pattern = new int[3];
	
    public int state;
    public int frameIndex;
	
	public long deadlineMs;
	public long nextFrameMs;
	public long nextWobbleMs;
	public int wobble;
	public int blink;
	public long nextBlinkMs;
}

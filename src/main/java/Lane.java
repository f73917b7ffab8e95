import javax.microedition.lcdui.Image;

/**
 * Plain data holder with no methods. paletteIndices starts with three zeroed slots.
 */
public final class Lane {

	public Image sheet;
	// [animation index, animation frame, tile number]
	public Frame[][][] tiles;
	public int[] paletteIndices = new int[3];
	
    public int rowCount;
    public int columnCount;
	
	public long startTime;
	public long endTime;
	public long timeOffset;
	public int loopIndex;
	public int rows;
	public long lastUpdate;
}

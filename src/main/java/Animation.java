/*
 * Holds the frame layout of one animation, read from a numbered data segment, and plays it back.
 * For each sequence and frame it stores where the frame sits in the shared image, its size and its
 * draw offset, and draw clips the image to that rectangle so only that frame shows. Playback state
 * is a position that advance steps by speed within minPos..maxPos, and mode decides what happens
 * when it leaves that range. animate limits how often advance runs using frameDelay. The
 * constructors call load, which fills the tables that draw reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation implements Screen {
    public Image image;

    /**
     * Source coordinates of each frame inside image, indexed [sequence][frame] like every
     * per-frame table here.
     */
    public int[][] srcX;

    public int[][] srcY;
    /**
     * position is the current frame index that advance steps. resetPos is where mode 1 and the
     * cyclesLeft countdown put it.
     */
    public int minPos;    public int position;
    public int maxPos;
    public int resetPos;
    /**
     * Nominal frame size, used only for anchoring in draw, so every frame lines up on the same
     * anchor point whatever its own width and height.
     */
    public int frameW;
    public int frameH;
    public int cyclesLeft;


    /**
     * Range-end behaviour in advance: 0 holds the position, 1 jumps to resetPos, 2 wraps to
     * minPos, 3 reverses direction, 4 wraps while counting loops up to maxLoops.
     */
    public int mode;


    public int[][] frameWidths;

    public int[][] frameHeights;

    public int[][] offsetY;

    public int[][] offsetX;


    /**
     * speed is the step per advance and may be negative. frameDelay is the minimum gap between
     * animate steps, compared with the now values that callers pass in.
     */
    public int speed;
    public int frameDelay;
    public long lastTime;
    public boolean finished;
    public boolean drawOutline;
    /**
     * Counts mode-4 wraps. With the default maxLoops of 0, the first wrap already sets finished.
     */
    public int loopCount;

    public int maxLoops;

    public Animation(final int imageId, final int animId) {
        this.image = GameCanvas.getImage(imageId);
        this.load(animId);
    }

    public Animation(final Image image, final int animId) {
        this.image = image;
        this.load(animId);
    }

    /**
     * Defaults after loading are wrap mode 2, speed 1 and resetPos at the last frame. position is
     * not touched, so reloading keeps the current position.
     */
    public final void load(final int animId) {
        try {
            // Fields are read through the shared Game reader after selecting the segment;
            // closeSegment runs only when all reads succeed.
            Game.loadSegment(5, animId);
            this.frameW = Game.readSegmentByte();
            this.frameH = Game.readSegmentByte();
            final int frameCount = Game.readSegmentByte();
            final int sequenceCount = Game.readSegmentByte();
            // Every sequence has the same frameCount frames, so each inner array is frameCount
            // long.
            this.srcX = new int[sequenceCount][];
            this.srcY = new int[sequenceCount][];
            this.frameWidths = new int[sequenceCount][];
            this.frameHeights = new int[sequenceCount][];
            this.offsetY = new int[sequenceCount][];
            this.offsetX = new int[sequenceCount][];
            for (int i = 0; i < sequenceCount; ++i) {
                this.srcX[i] = new int[frameCount];
                this.srcY[i] = new int[frameCount];
                this.frameWidths[i] = new int[frameCount];
                this.frameHeights[i] = new int[frameCount];
                this.offsetY[i] = new int[frameCount];
                this.offsetX[i] = new int[frameCount];
                for (int j = 0; j < frameCount; ++j) {
                    this.srcX[i][j] = Game.readSegmentShort();
                    this.srcY[i][j] = Game.readSegmentShort();
                    this.frameWidths[i][j] = Game.readSegmentByte();
                    this.frameHeights[i][j] = Game.readSegmentByte();
                    this.offsetY[i][j] = Game.readSegmentByte();
                    this.offsetX[i][j] = Game.readSegmentByte();
                }
            }
            this.minPos = 0;
            this.maxPos = frameCount - 1;
            this.resetPos = this.maxPos;
            this.finished = false;
            this.loopCount = 0;
            this.maxLoops = 0;
            this.drawOutline = false;
            this.mode = 2;
            this.speed = 1;
            Game.closeSegment();
        } catch (Exception ex) {

        }
    }

    /**
     * Draws nothing once finished. The anchor shifts the point by half or all of frameW/frameH
     * after the frame's own offset is added: with x 100, offsetX 4, frameW 32 and HCENTER, left is
     * 104 - 16 = 88.
     */
    public final void draw(final Graphics graphics, final int x, final int y, final int frame, final int sequence, final int anchor) {
        if (this.finished) {
            return;
        }
        // The clip is saved here and restored at the end, because clipRect below only narrows the
        // current clip.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int width = this.frameWidths[sequence][frame];
        final int height = this.frameHeights[sequence][frame];
        int left = x + this.offsetX[sequence][frame];
        int top = y + this.offsetY[sequence][frame];
        if ((anchor & Graphics.HCENTER) != 0) {
            left -= this.frameW >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left -= this.frameW;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= this.frameH >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= this.frameH;
        }
        final int imageX = this.srcX[sequence][frame];
        final int imageY = this.srcY[sequence][frame];
        // Two filled rectangles in different colours form a 2-pixel and then a 1-pixel border
        // behind the frame.
        if (this.drawOutline) {
            graphics.setColor(15398536);
            graphics.fillRect(left - 2, top - 2, width + 4, height + 4);
            graphics.setColor(14215256);
            graphics.fillRect(left - 1, top - 1, width + 2, height + 2);
        }
        // The whole image is drawn shifted by the frame's source position, and the clip lets only
        // the frame's width-by-height rectangle through.
        graphics.clipRect(left, top, width, height);
        graphics.drawImage(this.image, left - imageX, top - imageY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * With frameDelay above zero, a step happens only when more than frameDelay has passed since
     * the last step; a gap exactly equal to it waits. With frameDelay zero or less, every call
     * steps and lastTime is left alone.
     */
    public final void animate(final long now) {
        if (this.frameDelay > 0) {
            if (now - this.lastTime <= this.frameDelay) {
                return;
            }
            this.lastTime = now;
        }
        this.advance();
    }

    public final void advance() {
        // Mode 0 never moves position, but the range check below still runs.
        if (this.mode != 0) {
            this.position += this.speed;
        }
        if (this.position < this.minPos || this.position > this.maxPos) {
            switch (this.mode) {
                case 1:
                    this.position = this.resetPos;
                    break;
                case 2:
                    this.position = this.minPos;
                    break;
                // Bounce undoes the overshoot and takes one step back: with maxPos 3 and speed 1,
                // position 4 makes speed -1 and position 4 - 2 = 2.
                case 3:
                    this.speed = -this.speed;
                    this.position += this.speed << 1;
                    break;
                case 4:
                    // Once finished, later range exits do nothing here, and draw skips the
                    // animation.
                    if (!this.finished) {
                        ++this.loopCount;
                        this.position = this.minPos;
                        if (this.loopCount >= this.maxLoops) {
                            this.finished = true;
                        }
                    }
                    break;
                default:
                    break;
            }
            // A positive cyclesLeft counts range-end events; when it reaches zero the animation stops
            // in mode 0 at resetPos.
            if (this.cyclesLeft > 0 && --this.cyclesLeft <= 0) {
                this.mode = 0;
                this.position = this.resetPos;
            }
        }
    }
}

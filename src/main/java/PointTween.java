/**
 * Moves a point linearly from its current position to a target over a set time, in 8.8 fixed
 * point. start stores the origin, the shifted target and an end time from the system clock. Each
 * update then sets posX and posY from the time still remaining, and snaps them to the target once
 * the end time has passed.
 */
public final class PointTween {
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    public int startX;
    public int startY;
    public long duration;
    public long endTime;

    public PointTween() {
    }

    public PointTween(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    // targets are kept in 8.8 fixed point
    public final void start(int newX, int newY, long duration) {
        this.startX = this.posX;
        this.startY = this.posY;
        this.targetX = newX << 8;
        this.targetY = newY << 8;
        this.duration = duration;
        this.endTime = System.currentTimeMillis() + duration;
        if (duration <= 0L) {
            this.posX = this.targetX;
            this.posY = this.targetY;
        }
    }
    
    // now is the current time in milliseconds
    public final void update(long now) {
        // For example, with duration 1000 and 250 ms left, progress is 256 - 250 × 256 / 1000 =
        // 256 - 64 = 192, three quarters of the way.
        long remaining = this.endTime - now;
        if (remaining > 0L) {
            // progress runs from 0 to 256 over the duration
            long progress = (256L - (((remaining << 8) << 8) / (this.duration << 8)));
            this.posX = this.startX + ((this.targetX - this.startX) * (int)progress >> 8);
            this.posY = this.startY + ((this.targetY - this.startY) * (int)progress >> 8);
        } else {
            this.posX = this.targetX;
            this.posY = this.targetY;
        }
    }
}

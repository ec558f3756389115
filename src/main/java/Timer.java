/**
 * Counts down duration milliseconds from the last restart; remaining never goes below zero, and
 * duration is public so a caller can change it and restart to time a new span.
 */
public final class Timer {

    public long duration;
    private long startTime;

    /**
     * 初始化对象
     * @param timeSpan 指定需要控制的时间间隔。
     */
    public Timer(long timeSpan) {
        this.duration = timeSpan;
        this.restart();
    }

    /**
     * 重新启动。
     */
    public final void restart() {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * 停止计时。
     */
    public final void stop() {
        // A zero start makes remaining return 0 at once, since the deadline then lies far in the
        // past.
        this.startTime = 0L;
    }

    /**
     * 检测时间段是否过去。
     * @return 时间片剩余量(单位：毫秒)。
     */
    public final long remaining() {
        // Started at 1000 with duration 3000, this gives 1500 at 2500 and 0 from 4000 on.
        long left = this.startTime + this.duration - System.currentTimeMillis();
        if (left > 0L) {
            return left;
        } else {
            return 0L;
        }
    }

}

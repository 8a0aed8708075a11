package stats;

/**
 * Running mean of the integer values added since the last reset (TapTempo adds cents x100,
 * Metronome adds tap intervals in microseconds).
 */
public final class TapIntervalAverager {
    /**
     * A long, so that many int values can be summed without wrapping.
     */
    public long sum;
    public int count;

    public final void add(int value) {
        sum += value;
        count++;
    }

    public final void reset() {
        sum = 0L;
        count = 0;
    }

    /**
     * The mean of the values added since the last reset; 0 when none were added.
     */
    public final double average() {
        // Guards the division by zero when nothing was added.
        if (count == 0) {
            return 0.0;
        }
        return (double) sum / (double) count;
    }
}

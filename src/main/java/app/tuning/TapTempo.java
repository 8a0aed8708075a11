package app.tuning;

import stats.TapIntervalAverager;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Keeps a running average of values within +/-100; values outside that range count as misses.
 */
public final class TapTempo {
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
    public final TapIntervalAverager tracker;
    public int missCount;

    /**
     * Undoes the scaling by 100 applied in addCents.
     */
    public final double getAverageCents() {
        return (double)tracker.average() / (double)100;
    }

    public final void addCents(double cents) {
        // Values outside +/-100 are not averaged; they only count misses.
        if (cents > (double)100 || cents < (double)-100) {
            countMiss();
        } else {
            // More than 10 consecutive misses restarts the average from the next valid value.
            if (missCount > 10) {   // it appears there was a longer break, restart the time tracker.
                tracker.reset();
            }
            // Scaled by 100 to keep two decimals in the integer averager, e.g. 12.34 becomes 1234.
            tracker.add((int)(cents * (double)100));
            missCount = 0;
        }
    }

    public final void countMiss() {
        ++missCount;
    }

    public TapTempo() {
        this.tracker = new TapIntervalAverager();
    }

    public static final class Companion {
        public Companion() { }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

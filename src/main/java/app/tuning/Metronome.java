/*
 * Produces metronome clicks as 16-bit mono samples for the shared AudioOutput thread, which calls
 * fill per buffer with a running sample position. Clicks come bpm times subdivisions per minute,
 * and beatInBar with subBeat picks the accent, beat or sub click for each. start and reset only
 * set flags; the track stops once fill reports nothing to play.
 */
package app.tuning;

import android.content.Context;
import android.media.SoundPool;
import android.util.Log;

import com.dordatia.R;

import app.helpers.WavFileStore;

import stats.TapIntervalAverager;

import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import java.util.concurrent.TimeUnit;

public final class Metronome implements AudioOutput.DataProvider {
    public static final Metronome.Companion companion = new Metronome.Companion((DefaultConstructorMarker)null);
    public int beatsPerBar;
    public int subdivisions;
    public int bpm;
    public final TapIntervalAverager tempoTracker;
    public long lastTapNanos;
    public final short[] accentClick;
    public final short[] beatClick;
    public final short[] subClick;
    public int beatInBar;
    public int subBeat;
    /**
     * Null once its samples ran out; while it is set, fill returns true even after a stop.
     */
    public short[] currentClick;
    /**
     * Start position of the click now sounding; click samples are read by offset from it.
     */
    public double nextClickPos;
    public SoundPool soundPool;
    public final int clickSoundId;
    public boolean stopped;

    /**
     * Shrinking below the current beat calls advanceBeat, which puts beatInBar at 0: going from 4
     * to 3 beats at beatInBar 3, subBeat 0 and 2 subdivisions gives beatInBar 0, subBeat 1.
     */
    public final void setBeatsPerBar(int value) {
        if (beatsPerBar == value) {
            return;
        }
        beatsPerBar = value;
        if (beatInBar >= beatsPerBar) {
            advanceBeat();
        }
    }

    public final void setBpm(int value) {
        if (bpm == value) {
            return;
        }
        bpm = value;
    }

    public final void setSubdivisions(int value) {
        if (subdivisions == value) {
            return;
        }
        subdivisions = value;
        // E.g. 4 to 2 subdivisions at subBeat 3: subBeat becomes 4, so the beat moves on with
        // subBeat 0.
        if (subBeat >= subdivisions) {
            advanceBeat();
        }
    }

    public final void start() {
        // With no prior click, fill puts the first click on the first sample of the next buffer;
        // the bar position carries over.
        this.nextClickPos = Double.NEGATIVE_INFINITY;

        stopped = false;
        AudioOutput.INSTANCE.start(this);
    }

    public final void toggle() {
        if (AudioOutput.INSTANCE.isPlaying()) {
            reset();
        } else {
            this.start();
        }

    }

    @Override
    public void reset() {
        stopped = true;
    }

    /**
     * A gap over 3 seconds starts a new series and keeps bpm; otherwise the interval in
     * microseconds is averaged and bpm becomes 60,000,000 over the average, e.g. 500,000 µs gives
     * 120. Each tap also clicks through the SoundPool.
     */
    public final int tapTempo() {
        int newBpm;
        long now = System.nanoTime();
        long delta = now - this.lastTapNanos;
        this.lastTapNanos = now;

        if (AudioOutput.INSTANCE.isPlaying()) {
            this.reset();
        }

        if (this.soundPool != null) {
            this.soundPool.play(this.clickSoundId, 1.0F, 1.0F, 1, 0, 1.0F);
        }

        if (delta > TimeUnit.SECONDS.toNanos(3)) {
            this.tempoTracker.reset();
            newBpm = this.bpm;
        } else {
            this.tempoTracker.add((int)TimeUnit.NANOSECONDS.toMicros(delta));
            newBpm = MathKt.roundToInt((double)(TimeUnit.SECONDS.toMicros(1L) * (long)60) / (double)this.tempoTracker.average());
            this.bpm = newBpm;
        }

        return newBpm;
    }

    @Override
    public boolean fill(short[] data, long pointer, int sampleRate) {
        Intrinsics.checkNotNullParameter(data, "data");

        // number of samples between two clicks
        double beatLength = 60 * 44100 / ((double)this.bpm * (double)this.subdivisions);
        // Keeps clickAt at or after pointer, so after a start or a pause the next click lands at
        // once instead of a run of overdue clicks.
        this.nextClickPos = RangesKt.coerceAtLeast(this.nextClickPos, pointer - beatLength);
        // E.g. 120 bpm with 2 subdivisions: 2,646,000 / 240 = 11,025 samples per click.
        long clickAt = (long)(this.nextClickPos + beatLength);
        // Keeps playing after a stop until the buffer in which the last click ends.
        boolean playing = !stopped || this.currentClick != null;

        for(int i = 0; i < data.length; ++i) {
            long absPos = pointer + (long)i;
            if (absPos >= clickAt && !stopped) {
                // Accent on beat 0's first sub-beat, beat click on other beats' first sub-beat,
                // sub click otherwise; nextClickPos then becomes this click's start.
                this.currentClick = beatInBar == 0 && this.subBeat == 0 ?
                        this.accentClick : (this.subBeat == 0 ? this.beatClick : this.subClick);
                this.advanceBeat();
                this.nextClickPos += beatLength;
                clickAt = (long)(this.nextClickPos + beatLength);
            }

            int relPos = (int)(absPos - (long)this.nextClickPos);
            short[] clickData = this.currentClick;
            if (clickData != null) {
                if (relPos >= clickData.length) {
                    this.currentClick = null;
                    data[i] = 0;
                } else {
                    data[i] = clickData[relPos];
                }
            } else {
                data[i] = 0;
            }
        }

        return playing;
    }

    /**
     * beatInBar wraps to 0 whenever it is at or past beatsPerBar, even without a sub-beat carry,
     * so the setters can pull it back.
     */
    public final void advanceBeat() {
        subBeat++;
        if (this.subBeat >= this.subdivisions) {
            this.beatInBar++;
            this.subBeat = 0;
        }

        if (this.beatInBar >= this.beatsPerBar) {
            this.beatInBar = 0;
        }

    }

    public final short[] loadWav(Context context, int resId) {
        Intrinsics.checkNotNullParameter(context, "context");

        // pair of sample rate and samples
        Pair<Integer, short[]> wav = WavFileStore.instance.loadWavResource(context, resId);
        if (wav == null) {
            Log.e("Metronome", "Couldn't find WAV resource " + resId);
            // A missing resource yields 100 zero samples, a silent click that fill can still
            // index.
            return new short[100];
        }

        // Only warned: the samples still play at 44,100 Hz, changing their pitch and length.
        if (wav.getFirst() != 44100) {
            StringBuilder message = (new StringBuilder()).append("WAV file with unexpected sample rate of ");
            Log.w("Metronome", message.append(wav.getFirst()).toString());
        }

        return wav.getSecond();
    }

    @Override
    public final void finalize() {
        AudioOutput.INSTANCE.stop();
    }

    public Metronome(Context context, int bpm, int beatsPerBar, int subdivisions) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        this.nextClickPos = Double.NEGATIVE_INFINITY;
        this.tempoTracker = new TapIntervalAverager();
        this.beatsPerBar = beatsPerBar;
        this.subdivisions = subdivisions;
        this.bpm = bpm;
        this.accentClick = this.loadWav(context, R.raw.metronome_a6);
        this.beatClick = this.loadWav(context, R.raw.metronome_e6);
        this.subClick = this.loadWav(context, R.raw.metronome_d6);
        this.soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        this.clickSoundId = this.soundPool.load(context, R.raw.metronome_a6, 1);
    }

    public static final class Companion {
        public Companion() { }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

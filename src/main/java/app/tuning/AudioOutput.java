package app.tuning;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

/**
 * Singleton which manages playback on a single audio thread.
 */
public final class AudioOutput {
    public static final AudioOutput INSTANCE = new AudioOutput();

    public static PlaybackThread thread;

    /**
     * Clears the static field before joining, so a start call made during the join creates a new
     * thread instead of reusing the stopping one.
     */
    public final void stop() {
        PlaybackThread t = thread;
        if (t == null) {
            return;
        }
        thread = null;
        t.setStopRequested(true);
        try {
            // Blocks until run returns, which is where the track is released.
            t.join();
        } catch (InterruptedException iex) {
            // On interrupt the thread may still be running, but it is no longer referenced here.
            Log.e("AudioOutput", "Couldn't join the audio thread", iex);
        }
    }

    public final boolean isPlaying() {
        PlaybackThread t = thread;
        if (t == null) {
            return false;
        }
        return t.isPlaying();
    }

    /**
     * Starts playing the data provided by {@param dataProvider}.
     */
    public final void start(DataProvider dataProvider) {
        Intrinsics.checkNotNullParameter(dataProvider, "dataProvider");
        // A different provider needs a new thread, because the provider is fixed when the thread
        // is built.
        if (thread != null && !Intrinsics.areEqual(thread.getDataProvider(), dataProvider)) {
            stop();
        }
        // A thread that has ended on its own can't be started again either.
        if (thread == null || thread.getState() == Thread.State.TERMINATED) {
            thread = new PlaybackThread(dataProvider);
        }
        PlaybackThread t = thread;
        // A Thread can be started only once; this guards repeat calls with the same provider.
        if (t != null && !t.isAlive()) {
            t.start();
        }
    }

    public final void reset() {
        PlaybackThread t = thread;
        if (t != null) {
            t.resetProvider();
        }
    }

    /**
     * Provides data to be played on the thread.
     *
     * Values in the {@param data} array must be interpreted as mono PCM data (16 bits per sample)
     * in 44.1 kHz.
     */
    public interface DataProvider {
        /**
         * Returns false when there is nothing to play; the thread then stops the track and polls
         * again.
         */
        public boolean fill(short[] data, long pointer, int sampleRate);
        public void reset();
    }

    /**
     * The thread that plays data from a DataProvider.
     */
    public static final class PlaybackThread extends Thread {
        public DataProvider dataProvider;

        /**
         * Identifies the position in the dataProvider by the number of samples provided
         * since the underlying audio track was created.
         */
        public long position;

        public short[] buffer;

        public final AudioTrack track;

        public volatile boolean stopRequested;

        public PlaybackThread(DataProvider dataProvider) {
            super();
            Intrinsics.checkNotNullParameter(dataProvider, "dataProvider");
            this.dataProvider = dataProvider;

            // The track and buffer are sized in bytes from the minimum buffer size, but the buffer
            // holds that many shorts.
            int minBufferSize = AudioTrack.getMinBufferSize(
                44100,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            );
            // At least a tenth of a second, 4410 samples at 44100 Hz.
            if (minBufferSize < 44100 / 10) {
                minBufferSize = 44100 / 10;
            }

            track = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    44100,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize,
                    AudioTrack.MODE_STREAM
            );

            buffer = new short[minBufferSize];
        }

        public final boolean writeBuffer() {
            if (!dataProvider.fill(buffer, position, 44100)) {
                return false;
            }
            // Position only advances when data was produced, so the pause time is not counted.
            position += buffer.length;
            return true;
        }

        public final DataProvider getDataProvider() {
            return dataProvider;
        }

        public final boolean isPlaying() {
            return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        }

        public final void resetProvider() {
            dataProvider.reset();
        }

        public final void setStopRequested(boolean stopRequested) {
            this.stopRequested = stopRequested;
        }

        @Override
        public void run() {
            try {
                // stopRequested is polled once per buffer, so stop can take up to one buffer's
                // length to end the loop.
                while (!stopRequested && track.getState() == AudioTrack.STATE_INITIALIZED) {
                    if (!writeBuffer()) {
                        // The track is stopped while the provider has no data and restarted below
                        // on the next write.
                        if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                            track.stop();
                        }
                        // Polls every 50 ms while idle instead of spinning.
                        Thread.sleep(50);
                        continue;
                    }

                    // write the audio data
                    int written = 0;
                    // write may accept fewer samples than asked, so the loop repeats until the
                    // whole buffer is written.
                    while (written < buffer.length) {
                        int count = track.write(buffer, written, buffer.length - written);
                        if (count < 0) {
                            // An error code, e.g. after the audio service died: the track is lost.
                            throw new IllegalStateException("AudioTrack write failed: " + count);
                        }
                        written += count;
                        if (written != buffer.length) {
                            Thread.sleep(1);
                        }

                        // restart playback if it was stopped while no data was available
                        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                            track.play();
                        }
                    }
                }
            } catch (Throwable th) {
                Log.e("AudioOutput", "Error writing audio data", th);
            } finally {
                track.release();
            }
        }
    }
}

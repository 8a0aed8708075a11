package com.dordatia;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack writes bytes only; this takes the 16-bit samples that AudioOutput
 * writes as a blocking write on a device would: all of them, in the time they take to play.
 */
@Implements(AudioTrack.class)
public class ShadowBlockingAudioTrack extends ShadowAudioTrack {
    /** An error code that writes return instead, as after the audio service died; 0 for none. */
    static int error;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
        // A set error is returned at once, with no sleep, so the writer sees the failure
        // immediately.
        if (error != 0) {
            return error;
        }
        try {
            // Blocks for as long as the samples play at 44100 Hz, for example 10 ms for 441, so
            // playback is paced as on a device.
            Thread.sleep(size * 1000L / 44100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}

package com.dordatia;

import android.view.View;
import android.view.ViewGroup;

import app.helpers.WavFileStore;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Feeds Robolectric's AudioRecord with a tone or with the samples of a WAV file, at the pace a
 * microphone would deliver them.
 */
final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final short[] samples;
    private final double frequency;
    /**
     * Samples delivered so far; it sets both the sine phase and the index into the WAV samples.
     */
    private long position;

    private Microphone(short[] samples, double frequency) {
        this.samples = samples;
        this.frequency = frequency;
    }

    /** A sine tone at the given frequency; 0 is silence. */
    static Microphone tone(double frequency) {
        return new Microphone(null, frequency);
    }

    /** A frequency in Hz, the path of a WAV file, or silence for an empty input. */
    static Microphone of(String input) throws Exception {
        if (input.isEmpty()) {
            return tone(0);
        }
        // Only digits and dots count as a frequency; anything else is opened as a file path.
        if (input.matches("[0-9.]+")) {
            return tone(Double.parseDouble(input));
        }
        try (FileInputStream in = new FileInputStream(input)) {
            // The frequency is unused once samples are given, so 0 is passed.
            return new Microphone(WavFileStore.instance.parseWavStream(in).getSecond(), 0);
        }
    }

    @Override
    public synchronized int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
        for (int i = 0; i < size; i++, position++) {
            if (samples != null) {
                // WAV samples repeat in a loop; an empty file gives silence and avoids a modulo by
                // zero.
                data[offset + i] = samples.length == 0 ? 0 : samples[(int) (position % samples.length)];
            } else {
                // Amplitude 12000 stays within the 16-bit range; at 44100 Hz a 440 Hz tone repeats
                // about every 100 samples.
                data[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * frequency * position / 44100.0));
            }
        }
        try {
            // Delivers at a microphone's pace: 4410 samples take 100 ms.
            Thread.sleep(size * 1000L / 44100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    /** The views of the given type that are shown below root. */
    static <T extends View> List<T> shown(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Hidden subtrees, such as pages of tabs not shown, are skipped whole.
        if (root.getVisibility() != View.VISIBLE || !root.isShown()) {
            return found;
        }
        if (type.isInstance(root) && root.getGlobalVisibleRect(new android.graphics.Rect())) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(shown(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}

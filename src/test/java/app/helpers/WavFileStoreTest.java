/*
 * Checks the WAV store against its own output. A file written by writeWavFile must parse back
 * through parseWavStream with the same rate and samples. Truncated sample data must read as zeros,
 * and broken headers must give null. The second test builds an activity with Robolectric and
 * drives the per-prefix numbering, counting and deletion of files in the app's files/audio folder.
 */
package app.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WavFileStoreTest {

    /**
     * Wraps the bytes in a stream so each case can pass parseWavStream any byte array, even a
     * broken one. The result pairs the sample rate with the samples, or is null when the header is
     * rejected.
     */
    private static Pair<Integer, short[]> parse(byte[] bytes) {
        return WavFileStore.instance.parseWavStream(new ByteArrayInputStream(bytes));
    }

    @Test
    public void writtenFileParsesBackAndBadHeadersAreRejected() throws Exception {
        // more than one 128 KB buffer, with the extremes of the range
        short[] samples = new short[70001];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (i * 7919);
        }
        samples[1] = Short.MIN_VALUE;
        samples[2] = Short.MAX_VALUE;
        File file = File.createTempFile("wav", ".wav");
        // Only the first 70000 of the 70001 samples are written. The file is therefore 44 header
        // bytes plus 2 bytes per written sample, 140044 bytes in all, and the extra sample must
        // not come back.
        WavFileStore.writeWavFile(file, samples, 70000, 22050);
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(44 + 2 * 70000, bytes.length);
        Pair<Integer, short[]> wav = parse(bytes);
        assertEquals(22050, (int) wav.getFirst());
        assertArrayEquals(Arrays.copyOf(samples, 70000), wav.getSecond());

        // samples missing at the end are zeros
        short[] cut = parse(Arrays.copyOf(bytes, 44 + 2 * 100)).getSecond();
        assertEquals(70000, cut.length);
        assertEquals(samples[99], cut[99]);
        assertEquals(0, cut[100]);

        // 43 bytes is one short of the 44-byte header, so the parse gives no result.
        assertNull(parse(Arrays.copyOf(bytes, 43)));
        byte[] bad = Arrays.copyOf(bytes, 44);
        // Byte 3 is the last letter of the RIFF tag and byte 11 the last letter of the WAVE tag;
        // changing either one must make the parse return null.
        bad[3] = 'X'; // RIFX
        assertNull(parse(bad));
        bad = Arrays.copyOf(bytes, 44);
        bad[11] = 'X'; // WAVX
        assertNull(parse(bad));
    }

    @Test
    public void newFilesAreNumberedAndCountedAndDeletedByPrefix() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        File dir = new File(activity.getFilesDir(), "audio");
        short[] data = {1, 2, 3};
        // The first two saves into an empty folder get 0000 and 0001. Once rec0007 exists, the
        // next save gets 0008, past the highest number for that prefix, and other0042, under
        // another prefix, plays no part.
        WavFileStore.saveNewWavFile(activity, "rec", data, 3, 44100);
        WavFileStore.saveNewWavFile(activity, "rec", data, 3, 44100);
        assertTrue(new File(dir, "rec0000.wav").exists() && new File(dir, "rec0001.wav").exists());
        assertTrue(new File(dir, "rec0007.wav").createNewFile());
        assertTrue(new File(dir, "other0042.wav").createNewFile());
        WavFileStore.saveNewWavFile(activity, "rec", data, 3, 44100);
        assertArrayEquals(data, WavFileStore.instance.parseWavStream(
                Files.newInputStream(new File(dir, "rec0008.wav").toPath())).getSecond());

        // The empty rec0007 is counted too, so the count goes by file name and gives 4. Deleting
        // by "rec" leaves other0042 in place.
        assertEquals(4, WavFileStore.countAudioFiles(activity, "rec"));
        WavFileStore.deleteAudioFiles(activity, "rec");
        assertEquals(0, WavFileStore.countAudioFiles(activity, "rec"));
        assertEquals(1, WavFileStore.countAudioFiles(activity, "other"));
    }
}

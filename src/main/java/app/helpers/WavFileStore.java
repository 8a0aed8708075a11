/*
 * Keeps 16-bit sample recordings in an "audio" folder under the app's files directory, grouping
 * them by a file name prefix. The static helpers list, count or delete the files whose names start
 * with a prefix. saveNewWavFile picks the next free number after the prefix and passes the samples
 * to writeWavFile, which writes a 44-byte header followed by the samples. The instance methods go
 * the other way: loadWavResource opens a raw resource, and parseWavStream checks the header and
 * returns the sample rate and samples. Write errors are only printed, and parse errors give null.
 */
package app.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import kotlin.Pair;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class WavFileStore {

  public static final WavFileStore instance = new WavFileStore();

  private WavFileStore() {
  }

  /**
   * Builds a content URI for each matching file through the FileProvider authority, which is the
   * package name plus ".fileprovider". The prefix test is case-sensitive, and the list is empty if
   * the folder cannot be listed.
   */
  public static ArrayList<Uri> getAudioFileUris(Activity activity, String fileNamePrefix) {
    File file = new File(activity.getFilesDir(), "audio");
    // Creates the folder on first use, and the result is ignored, so an existing folder is fine.
    file.mkdir();

    ArrayList<Uri> uris = new ArrayList<>();

    String[] fileNames = file.list();
    if (fileNames == null) {
      return uris;
    }

    for (String fileName : fileNames) {
      if (StringsKt.startsWith(fileName, fileNamePrefix, false)) {
        Uri uri = FileProvider.getUriForFile(activity,
            activity.getPackageName() + ".fileprovider",
            new File(file, fileName));
        uris.add(uri);
      }
    }

    return uris;
  }

  /**
   * Uses the same case-sensitive prefix test as getAudioFileUris and returns 0 when listing fails.
   */
  public static int countAudioFiles(Activity activity, String fileNamePrefix) {
    File file = new File(activity.getFilesDir(), "audio");
    file.mkdir();

    int numFiles = 0;

    String[] fileNames = file.list();
    if (fileNames == null) {
      return numFiles;
    }

    for (String fileName : fileNames) {
      if (StringsKt.startsWith(fileName, fileNamePrefix, false)) {
        numFiles++;
      }
    }

    return numFiles;
  }

  public static void deleteAudioFiles(Activity activity, String fileNamePrefix) {
    File file = new File(activity.getFilesDir(), "audio");
    file.mkdir();

    File[] files = file.listFiles();
    if (files == null) {
      return;
    }

    for (File f : files) {
      if (StringsKt.startsWith(f.getName(), fileNamePrefix, false)) {
        // Failures to delete a file are ignored.
        f.delete();
      }
    }
  }

  public static void saveNewWavFile(Context context, String fileNamePrefix, short[] data, int nSamples,
      int nSamplesPerSec) {
    File file = new File(context.getFilesDir(), "audio");
    file.mkdir();

    int lastNumber = -1;
    String[] fileNames = file.list();

    if (fileNames == null) {
      return;
    }

    for (String fileName : fileNames) {
      // The prefix is applied as a regular expression and removed at its first match, so
      // "rec0007.wav" with the prefix "rec" leaves "0007" once ".wav" is stripped.
      String number = new Regex(fileNamePrefix).replaceFirst(fileName, "");
      number = new Regex(".wav").replace(number, "");
      // Names that don't parse as an integer keep i at lastNumber, so they never raise the
      // maximum.
      int i = lastNumber;
      try {
        int value = Integer.parseInt(number);
        i = value;
      } catch (Exception ignore) {
      }

      if (i > lastNumber) {
        lastNumber = i;
      }
    }

    // With rec0000.wav and rec0003.wav present, lastNumber goes from 3 to 4 and the new file is
    // "rec0004.wav". With no numbered files it goes from -1 to 0.
    lastNumber++;
    String strIndex = String.format(Locale.ROOT, "%04d", lastNumber);
    String newFileName = fileNamePrefix + strIndex + ".wav";

    writeWavFile(new File(file, newFileName), data, nSamples, nSamplesPerSec);
  }

  public static void writeWavFile(File file, short[] data, int nSamples, int nSamplesPerSec) {
    // Each sample takes 2 bytes. For 1000 samples at 44100 per second, chunkSize is 2036, byteRate
    // is 88200 and sub2Size is 2000.
    int chunkSize = 36 + (nSamples * 2);
    int byteRate = nSamplesPerSec * 2;
    int sub2Size = nSamples * 2;
    // Multi-byte fields are stored least significant byte first. The computed fields sit at
    // offsets 4, 24, 28 and 40, the same offsets parseWavStream reads.
    byte[] header = new byte[]{
        0x52, 0x49, 0x46, 0x46,
        (byte) (chunkSize & 0xFF),
        (byte) ((chunkSize >> 8) & 0xFF),
        (byte) ((chunkSize >> 16) & 0xFF),
        (byte) ((chunkSize >> 24) & 0xFF),
        0x57, 0x41, 0x56, 0x45,
        0x66, 0x6D, 0x74, 0x20,
        0x10, 0x00, 0x00, 0x00,
        0x01, 0x00,
        0x01, 0x00,
        (byte) (nSamplesPerSec & 0xFF),
        (byte) ((nSamplesPerSec >> 8) & 0xFF),
        (byte) ((nSamplesPerSec >> 16) & 0xFF),
        (byte) ((nSamplesPerSec >> 24) & 0xFF),
        (byte) (byteRate & 0xFF),
        (byte) ((byteRate >> 8) & 0xFF),
        (byte) ((byteRate >> 16) & 0xFF),
        (byte) ((byteRate >> 24) & 0xFF),
        0x02, 0x00,
        0x10, 0x00,
        0x64, 0x61, 0x74, 0x61,
        (byte) (sub2Size & 0xFF),
        (byte) ((sub2Size >> 8) & 0xFF),
        (byte) ((sub2Size >> 16) & 0xFF),
        (byte) ((sub2Size >> 24) & 0xFF),
    };

    try (FileOutputStream os = new FileOutputStream(file)) {
      os.write(header);

      // Samples are packed low byte first into a 128 KiB buffer. Because the buffer size is even,
      // a sample never splits across two writes.
      int bufferSize = 128 * 1024;
      byte[] buffer = new byte[bufferSize];
      int pos = 0;

      for (int i = 0; i < nSamples; i++) {
        buffer[pos++] = (byte) (data[i] & 0xFF);
        buffer[pos++] = (byte) ((data[i] >> 8) & 0xFF);

        if (pos == bufferSize) {
          os.write(buffer);
          pos = 0;
        }
      }

      if (pos != 0) {
        os.write(buffer, 0, pos);
      }
    } catch (Exception ignore) {
      // The caller gets no signal of failure, and a partly written file may remain.
      ignore.printStackTrace();
    }
  }

  /**
   * Returns null when the resource is missing or when parseWavStream rejects the stream.
   */
  public Pair<Integer, short[]> loadWavResource(Context context, int resId) {
    Pair<Integer, short[]> audioData = null;
    try {
      InputStream in = context.getResources().openRawResource(resId);
      audioData = parseWavStream(in);
    } catch (Resources.NotFoundException ignore) {
    }
    return audioData;
  }

  public Pair<Integer, short[]> parseWavStream(InputStream in) {
    int sampleRate;
    short[] data;

    try {
      byte[] header = new byte[44];
      // A single read that returns fewer than 44 bytes rejects the stream.
      int numRead = in.read(header);

      // verify that we hold a supported wav file in our hands

      if (numRead != 44) {
        return null;
      }

      if (!(header[0] == 0x52 && header[1] == 0x49 && header[2] == 0x46 && header[3] == 0x46)) {
        return null;
      }

      if (!(header[8] == 0x57 && header[9] == 0x41 && header[10] == 0x56 && header[11] == 0x45)) {
        return null;
      }

      // Each byte is masked with 0xFF so negative bytes don't sign-extend. For example, bytes
      // 0x44, 0xAC, 0, 0 give 44100.
      sampleRate = (((int) header[24] & 0xFF) + (((int) header[25] & 0xFF) << 8) +
          (((int) header[26] & 0xFF) << 16) +
          (((int) header[27] & 0xFF) << 24));

      // determine number of samples to ever expect

      int sub2size = (((int) header[40] & 0xFF) + (((int) header[41] & 0xFF) << 8) +
          (((int) header[42] & 0xFF) << 16) +
          (((int) header[43] & 0xFF) << 24));

      // An odd data size drops its last byte, so a size of 2001 gives 1000 samples.
      int nSamples = sub2size / 2;

      // allocate a single array for all samples

      data = new short[nSamples];

      int bufferSize = 128 * 1024;
      byte[] buffer = new byte[bufferSize];
      int i = 0; // number of samples read so far

      while (i < nSamples) {
        int nRead = in.read(buffer);

        if (nRead == -1) {
          break;
        }

        // doesn't make sense that raw sample pairs aren't bisected evenly but just in case

        if (nRead % 2 == 1) {
          // Trimming keeps buffer[k + 1] within the bytes just read.
          nRead--;
        }

        int k = 0;

        // Stops at nSamples, so any bytes after the declared data are not stored.
        while (k < nRead && i < nSamples) {
          data[i++] = (short) ((((int) buffer[k] & 0xFF) + (((int) buffer[k + 1] & 0xFF) << 8)));
          k += 2;
        }
      }

      // just in case there were less sample data than declared there us pad with zero-value samples

      while (i < nSamples) {
        data[i++] = 0;
      }

      in.close();
    } catch (Exception ignore) {
      ignore.printStackTrace();
      // Any exception returns null, for example a negative declared size that makes the array
      // allocation fail.
      return null;
    }

    // The sample rate comes first in the pair and the samples second.
    return new Pair<>(sampleRate, data);
  }
}

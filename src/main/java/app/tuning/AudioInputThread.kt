package app.tuning

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import android.widget.ToggleButton
import app.helpers.WavFileStore
import com.dordatia.MainActivity

/**
 * Reads the microphone (16-bit mono at 44.1 kHz, the format AudioOutput plays), runs each block
 * through a PitchDetector and reports it to MainActivity.onPitchDetected: the frequency (0 for no
 * pitch), the number of period starts in the block and their times in seconds on the input's
 * running sample clock. One thread runs at a time, started and stopped through the companion.
 *
 * For the feedback dialog it can also keep the raw samples and save them as a WAV recording.
 */
class AudioInputThread private constructor(private val activity: MainActivity) : Thread("AudioInputThread") {

    @Volatile
    private var stopRequested = false

    private val detector = PitchDetector(SAMPLE_RATE)

    /** Guards the capture fields, which the UI thread sets and this thread fills. */
    private val captureLock = Any()
    private var captureData: ShortArray? = null
    private var captureLength = 0
    private var capturing = false
    private var captureButton: ToggleButton? = null

    /** Passes the mode on to the detector; MANUAL and PLAYING search near the frequency. */
    fun setMode(mode: PitchDetector.Mode, frequency: Double) {
        detector.setMode(mode, frequency)
    }

    /**
     * Starts keeping the raw input, dropping any earlier capture not yet saved. A capture holds at
     * most MAX_CAPTURE_SECONDS; when full it stops and the toggle is unchecked on the UI thread
     * (its listener then saves the recording).
     */
    fun startCapture(toggleButton: ToggleButton) {
        synchronized(captureLock) {
            captureData = ShortArray(MAX_CAPTURE_SECONDS * SAMPLE_RATE)
            captureLength = 0
            capturing = true
            captureButton = toggleButton
        }
    }

    /**
     * Ends the capture in progress (or one stopped because it was full) and writes it as a new
     * recording file; does nothing when there is no capture.
     */
    fun saveRecording() {
        val data: ShortArray
        val length: Int
        synchronized(captureLock) {
            data = captureData ?: return
            length = captureLength
            captureData = null
            captureLength = 0
            capturing = false
            captureButton = null
        }
        WavFileStore.saveNewWavFile(activity, RECORDING_PREFIX, data, length, SAMPLE_RATE)
    }

    private fun capture(block: ShortArray, count: Int) {
        var fullButton: ToggleButton? = null
        synchronized(captureLock) {
            val data = captureData
            if (!capturing || data == null) {
                return
            }
            val n = minOf(count, data.size - captureLength)
            System.arraycopy(block, 0, data, captureLength, n)
            captureLength += n
            if (captureLength == data.size) {
                capturing = false
                fullButton = captureButton
            }
        }
        fullButton?.let { button ->
            activity.runOnUiThread { button.isChecked = false }
        }
    }

    override fun run() {
        val minBufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBufferSize <= 0) {
            Log.e(TAG, "No input buffer size for 44100 Hz mono 16-bit: $minBufferSize")
            return
        }
        // Room for a few blocks (in bytes), so a late read does not lose samples.
        val bufferSize = maxOf(minBufferSize, 4 * BLOCK_SIZE * 2)
        val recorder = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
            )
        } catch (e: Exception) {
            // Without the RECORD_AUDIO permission some devices throw here.
            Log.e(TAG, "Cannot open the microphone", e)
            return
        }
        try {
            if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "The microphone did not initialize")
                return
            }
            recorder.startRecording()
            if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                Log.e(TAG, "The microphone did not start recording")
                return
            }
            readLoop(recorder)
        } catch (e: InterruptedException) {
            // Ends the thread like stop().
        } finally {
            if (recorder.state == AudioRecord.STATE_INITIALIZED) {
                recorder.stop()
            }
            recorder.release()
        }
    }

    private fun readLoop(recorder: AudioRecord) {
        val block = ShortArray(BLOCK_SIZE)
        while (!stopRequested) {
            val count = recorder.read(block, 0, BLOCK_SIZE)
            if (count <= 0) {
                // Nothing read, or an error code: wait a little instead of spinning.
                Thread.sleep(IDLE_MILLIS)
                continue
            }
            capture(block, count)
            val frequency = detector.detect(block, count)
            activity.onPitchDetected(frequency, detector.periodCount, detector.periodStarts)
        }
    }

    companion object {
        private const val TAG = "AudioInputThread"
        private const val SAMPLE_RATE = 44100
        /** Samples per read and per detection: 46 ms, at least one period of the lowest notes. */
        private const val BLOCK_SIZE = 2048
        private const val IDLE_MILLIS = 10L
        private const val MAX_CAPTURE_SECONDS = 30
        private const val RECORDING_PREFIX = "dordatia-recording-"

        @Volatile
        private var current: AudioInputThread? = null

        /** Starts reading the microphone for the activity, unless a thread already runs. */
        @Synchronized
        fun start(activity: MainActivity) {
            if (isRunning()) {
                return
            }
            val thread = AudioInputThread(activity)
            current = thread
            thread.start()
        }

        /** Ends the thread, if any, and waits until it has released the recorder. */
        @Synchronized
        fun stop() {
            val thread = current ?: return
            current = null
            thread.stopRequested = true
            thread.join()
        }

        /** False as well when the thread ended on its own because the microphone failed. */
        fun isRunning(): Boolean = current?.isAlive == true

        /** The running thread, or null. */
        fun getInstance(): AudioInputThread? = current?.takeIf { it.isAlive }

        fun requireInstance(): AudioInputThread =
            getInstance() ?: throw IllegalStateException("AudioInputThread is not running")
    }
}

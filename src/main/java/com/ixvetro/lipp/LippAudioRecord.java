/*
 * Records microphone audio to a WAV file in app-private storage and hands each chunk to an
 * optional listener. When the class loads, a probe picks the first sample rate, sample size and
 * channel layout the device accepts, and stores them in static fields that both the constructor
 * and the WAV header read. The constructor, through reset, creates a timestamped file whose
 * 44-byte header has zero sizes. start launches a thread that reads 120 ms chunks, applies a 1.5
 * gain with clipping to 16-bit samples, and appends them; stop patches the sizes and closes the
 * file, so reset must run again before another start.
 */
package com.ixvetro.lipp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ixvetro.lipp.utils.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LippAudioRecord extends AudioRecord {
  /* AUDIO PARAMS */
  public static int RATE = 44100;
  public static int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
  public static int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
  public static int BITS = 16;
  public static int CHANNELS = 1;
  /**
   * Initial value for 120 ms at the defaults: 44100 * 120 / 1000 = 5292 samples, times 16 bits and
   * 1 channel, divided by 8, gives 10584 bytes. The integer divisions happen in that left-to-right
   * order. findAudioRecord may overwrite the value.
   */
  public static int BUFFER_SIZE = (RATE * 120 / 1000 * BITS * CHANNELS / 8);

  // The different sample rates to try in our order of preference
  private static int[] SAMPLE_RATES = new int[]{44100, 22050, 16000, 11025, 8000};

  // The different audio formats to try in our order of preference
  private static short[] AUDIO_FORMATS = new short[]{
    AudioFormat.ENCODING_PCM_16BIT,
    AudioFormat.ENCODING_PCM_8BIT};

  // The different channel configs to try in our order of preference
  private static short[] CHANNEL_CONFIGS = new short[]{
    AudioFormat.CHANNEL_IN_MONO,
    AudioFormat.CHANNEL_IN_STEREO};

  /* === */
  private static final float GAIN = 1.5f;

  /**
   * Suffix appended to the timestamp prefix built by getRecordedFileName.
   */
  private static final String RECORDED_FILE_NAME = "RecordedSound.wav";

  /**
   * Optional. It stays null when the constructor receives null, and read checks it before each
   * call.
   */
  private AudioDataReaderListener listener;
  /**
   * Sized to BUFFER_SIZE in createAudioFile and reused for every read, so its contents change with
   * each chunk.
   */
  private byte buffer[];

  private Context context;

  /**
   * Open from createAudioFile until stopWavFile closes it.
   */
  private RandomAccessFile targetFile;
  /**
   * Gates writing in read. start sets it, and stop clears it first so that later reads stop
   * touching the file.
   */
  private boolean isRecording;
  /**
   * Bytes of sample data written since start; stopWavFile writes this count into the header.
   */
  private int payloadSize;

  /**
   * Cached timestamp prefix. Null means the next getRecordedFileName call creates a new one.
   */
  private String fileStringDate;

  private static boolean hasFoundConfig = false;

  public interface AudioDataReaderListener {
    void onReadAudioData(byte[] bytes);
  }

  static {
    // Runs the probe once, when the class loads, before any constructor reads the static audio
    // parameters.
    findAudioRecord();
  }

  /**
   * Tries each rate, then each sample size, then each channel layout in preference order. The
   * first combination whose probe recorder reaches STATE_INITIALIZED is copied into the static
   * fields. If none works, the defaults stay and hasFoundConfig remains false. An exception from
   * one combination is logged and the next one is tried.
   */
  public static void findAudioRecord() {
    for (int rate : SAMPLE_RATES) {
      for (short audioFormat : AUDIO_FORMATS) {
        for (short channelConfig : CHANNEL_CONFIGS) {
          try {
            Log.log(Log.LOG.DEBUG, "Attempting rate " + rate + "Hz, bits: " + audioFormat + ", channel: "
              + channelConfig);
            // 120 ms of audio for this combination. For 22050 Hz, 8-bit, stereo: 22050 * 120 /
            // 1000 = 2646, times 8 times 2, divided by 8, gives 5292 bytes.
            int bufferSize = rate * 120 / 1000 * (audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8) * (channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2) / 8;
            if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
              continue;
            }
            // The probe uses the same audio source as the real recorder, so the chosen settings
            // match what the constructor will request.
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate, channelConfig, audioFormat, bufferSize);

            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
              RATE = rate;
              ENCODING = audioFormat;
              CHANNEL_CONFIG = channelConfig;
              BUFFER_SIZE = bufferSize;
              BITS = (ENCODING == AudioFormat.ENCODING_PCM_16BIT) ? 16 : 8;
              CHANNELS = (CHANNEL_CONFIG == AudioFormat.CHANNEL_IN_MONO) ? 1 : 2;

              Log.log(Log.LOG.INFO, "Found Config");
              hasFoundConfig = true;
              // The probe is released before returning, so it no longer holds the microphone when
              // the real recorder is built.
              recorder.release();
              return;
            }
            recorder.release();
          } catch (Exception e) {
            Log.log(Log.LOG.WARNING, e.getMessage());
          }
        }
      }
    }
  }

  public static boolean hasFoundConfig() {
    return hasFoundConfig;
  }

  /**
   * Uses the static parameters as they stand at call time, which the class-load probe has already
   * set.
   */
  public LippAudioRecord(Context context, final AudioDataReaderListener listener) throws IllegalArgumentException {
    super(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, CHANNEL_CONFIG, ENCODING, BUFFER_SIZE);

    Log.log(Log.LOG.VERBOSE, "Now");

    if (listener != null) {
      this.listener = listener;
    }

    // context must be non-null. Only its application context is kept, and the file methods use it.
    this.context = context.getApplicationContext();

    // Deletes any file at the current name and creates a fresh one with a header. The boolean
    // result is not checked here.
    reset();
  }

  /**
   * Returns false if creating the file throws IOException. Must be called after stop before
   * recording again, because stop closes the target file.
   */
  public boolean reset() {
    try {
      clear();
      createAudioFile();
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * The prefix is built lazily in yyyyMMdd_HHmmss_ form and cached, so every call between two
   * clear calls returns the same name. createAudioFile relies on this when it opens the file
   * twice.
   */
  public String getRecordedFileName() {
    if (fileStringDate == null) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_");
      fileStringDate = sdf.format(new Date());
    }
    return fileStringDate + RECORDED_FILE_NAME;
  }

  // ------------------------------
  // PRIVATES
  // ------------------------------

  private void createAudioFile() throws IOException {

    Log.log(Log.LOG.VERBOSE, "Now");

    System.gc();

    // Opening and closing the stream creates or empties the file in app-private storage before it
    // is reopened below for random access.
    FileOutputStream fOut = context.openFileOutput(getRecordedFileName(), Context.MODE_PRIVATE);
    fOut.close();

    targetFile = new RandomAccessFile(context.getFilesDir() + File.separator + getRecordedFileName(), "rw");

    // Writes the 44-byte header; sample data then follows from offset 44.
    writeWavHeaderFile(targetFile);

    buffer = new byte[BUFFER_SIZE];
  }

  /**
   * RandomAccessFile writes numbers big-endian, so each value goes through reverseBytes to land
   * little-endian as WAV requires. The four-letter tags are written as plain bytes. The header
   * holds 12 bytes of RIFF, 24 of format, and 8 of data tag and size.
   */
  private void writeWavHeaderFile(RandomAccessFile targetFile) throws IOException {
    // Truncates any earlier content so the header starts at offset 0.
    targetFile.setLength(0);

    // HEADER | DESC | DATA

    // HEADER
    targetFile.writeBytes("RIFF");
    // Zero placeholder at offset 4, patched by stopWavFile.
    targetFile.writeInt(0); // File length
    targetFile.writeBytes("WAVE");

    // DESC
    targetFile.writeBytes("fmt ");
    targetFile.writeInt(Integer.reverseBytes(16)); // Data chunk length
    targetFile.writeShort(Short.reverseBytes((short) 1)); // Type of format (ex: PCM)
    targetFile.writeShort(Short.reverseBytes((short) CHANNELS)); // Number of channels
    targetFile.writeInt(Integer.reverseBytes(RATE)); // Sampling Rate
    // For 44100 Hz, 16 bits and 1 channel: 44100 * 16 * 1 / 8 = 88200 bytes per second.
    targetFile.writeInt(Integer.reverseBytes(RATE * BITS * CHANNELS / 8)); // Byte rate
    // Bytes per frame: 1 channel * 16 bits / 8 = 2.
    targetFile.writeShort(Short.reverseBytes((short) (CHANNELS * BITS / 8))); // Block align
    targetFile.writeShort(Short.reverseBytes((short) BITS)); // bits per sample

    // DATA
    targetFile.writeBytes("data");
    // Zero placeholder at offset 40, patched by stopWavFile.
    targetFile.writeInt(0); // Data chunk length
  }

  /**
   * Patches the two size fields only if the file still exists on disk, then closes the file either
   * way.
   */
  private void stopWavFile(RandomAccessFile targetFile) {

    Log.log(Log.LOG.VERBOSE, "Now");

    File recordedFile = getRecorderFile(context);

    if (recordedFile.exists()) {
      try {
        targetFile.seek(4);
        // The RIFF size counts everything after its own 8 bytes, that is 36 header bytes plus the
        // data. A payload of 10584 bytes stores 10620.
        targetFile.writeInt(Integer.reverseBytes(36 + payloadSize));

        targetFile.seek(40);
        targetFile.writeInt(Integer.reverseBytes(payloadSize));

        Log.log(Log.LOG.VERBOSE, "stopWavFile : payloadSize = " + payloadSize);

      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    try {
      if (targetFile != null) {
        targetFile.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    System.gc();
  }

  // ------------------------------
  // PUBLICS
  // ------------------------------

  public void start() {
    System.gc();

    // Reset before recording so the header later reports only this session's bytes.
    payloadSize = 0;
    isRecording = true;

    // Starts the hardware recording before the thread, because the thread's loop runs only while
    // the state is RECORDSTATE_RECORDING.
    startRecording();

    // The loop ends when stop changes the recording state or when read returns a negative status.
    Thread audioRecordThread = new Thread() {
      public void run() {
        while (LippAudioRecord.this != null && getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
          int status = LippAudioRecord.this.read();

          if (status < 0) {
            break;
          }
        }
      };
    };

    audioRecordThread.setPriority(Thread.MAX_PRIORITY);
    audioRecordThread.start();
  }

  /**
   * Maps AudioRecord.read's return to a status: ERROR (-1) for ERROR_INVALID_OPERATION,
   * ERROR_BAD_VALUE for a bad value, -3 when more bytes than the buffer are reported, -4 for zero
   * bytes, and 0 after a handled chunk. Any negative status ends the reading thread, so a single
   * empty read stops capture.
   */
  private int read() {
    int result = -1;

    int numberOfBytes = this.read(buffer, 0, buffer.length);

    if (numberOfBytes == AudioRecord.ERROR_INVALID_OPERATION) {
      result = AudioRecord.ERROR;
    } else if (numberOfBytes == AudioRecord.ERROR_BAD_VALUE) {
      result = AudioRecord.ERROR_BAD_VALUE;
    } else if (numberOfBytes > buffer.length) {
      result = -3;
    } else if (numberOfBytes == 0) {
      result = -4;
    } else {
      try {

        // After stop the flag is false, so chunks still being read are dropped without gain,
        // listener call or write.
        if (isRecording) {
          int recBufferBytePtr = 0;
          // In a 16-bit recording each sample is read as a little-endian value; 8-bit samples are kept as read
          for (int sampleIndex = 0; BITS == 16 && sampleIndex + 1 < numberOfBytes; sampleIndex += 2) {

            int byteIndex = recBufferBytePtr + sampleIndex;

            // The low byte is masked to unsigned and the high byte keeps its sign, which gives the
            // signed 16-bit sample. Bytes 0x10, 0x80 give -32752.
            float currentSample = (buffer[byteIndex] & 0xFF | buffer[byteIndex + 1] << 8);

            // PLAYER VOLUME
            currentSample *= GAIN;

            // Gain can push samples out of 16-bit range, so they are clipped. 30000 * 1.5 = 45000
            // becomes 32767 (bytes 0xFF, 0x7F), and anything at or below -32768 becomes bytes
            // 0x00, 0x80.
            if (currentSample >= Short.MAX_VALUE) {
              buffer[byteIndex] = (byte) (Short.MAX_VALUE & 0xFF);
              buffer[byteIndex + 1] = (byte) (Short.MAX_VALUE >> 8 & 0xFF);
            } else if (currentSample <= Short.MIN_VALUE) {
              buffer[byteIndex] = 0;
              buffer[byteIndex + 1] = (byte) (Short.MIN_VALUE >> 8 & 0xFF);
            } else {
              // Adding 0.5 before the cast rounds positive values to the nearest integer: 1001 *
              // 1.5 = 1501.5 becomes 1502.
              int max = (int) (0.5f + currentSample);

              buffer[byteIndex] = (byte) (max & 0xFF);
              buffer[byteIndex + 1] = (byte) (max >> 8 & 0xFF);
            }
          }

          // The listener receives the whole shared buffer, which can be longer than the bytes read
          // and which the next read overwrites. It must copy any data it keeps.
          if (listener != null) {
            listener.onReadAudioData(buffer);
          }

          // Only the bytes actually read are written, and payloadSize counts them for the header.
          targetFile.write(buffer, 0, numberOfBytes);
          payloadSize += numberOfBytes;
        }

      } catch (IOException e) {
        e.printStackTrace();

        try {
          // A failed write ends the recording. Errors from stop itself are ignored, and the status
          // below is still 0.
          stop();
        } catch (Exception e2) {
        }
      }

      result = 0;
    }

    return result;
  }

  @Override
  public void stop() throws IllegalStateException {

    Log.log(Log.LOG.VERBOSE, "Now");

    // Cleared first so that reads after this point no longer write to the file about to be closed.
    isRecording = false;

    stopWavFile(targetFile);

    // super.stop is called only for an initialized recorder, because stopping an uninitialized
    // AudioRecord throws IllegalStateException.
    if (getState() == AudioRecord.STATE_INITIALIZED) {
      super.stop();
    }
  }

  public boolean isRecording() {
    return isRecording;
  }

  /**
   * Deletes the current file whether or not it existed, and drops the cached name so the next file
   * gets a new timestamp.
   */
  public void clear() {

    Log.log(Log.LOG.VERBOSE, "Now");

    File file = getRecorderFile(context);

    file.delete();
    fileStringDate = null;
  }

  /**
   * After release the native recorder is freed, and this object cannot record again.
   */
  public void clearAndRelease() {
    Log.log(Log.LOG.VERBOSE, "Now");

    clear();
    release();
  }

  /**
   * Resolves the current name in the given context's files directory, the same place
   * createAudioFile writes.
   */
  public File getRecorderFile(Context context) {
    return new File(context.getFilesDir(), getRecordedFileName());
  }
}

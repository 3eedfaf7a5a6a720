/*
 * Renders a sound file's amplitude envelope as one vertical line per pixel column, with the part
 * already played drawn in a second paint. setSoundFile resets the state and starts a background
 * thread that reads peaks into a PeakCollector: WAV bytes are parsed directly, other formats are
 * decoded through MediaExtractor and MediaCodec. The thread posts the peaks back to the UI thread,
 * and a generation counter drops results from loads that a later call has replaced. When not
 * fitting, onMeasure widens the view by the ratio of sound to video duration, and onDraw maps each
 * pixel column to a range of peaks. Scroll offset, visible width and playback position arrive
 * through setters that each trigger a redraw.
 */
package com.ixvetro.lipp.ui.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.log.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Draws the envelope of a sound file. The video duration is the time the visible width shows:
 * with fitWidth the whole sound spans the view; without it the view is as wide as the sound at
 * that scale, to be scrolled in a HorizontalScrollView. The part played so far (video position)
 * is drawn in another colour. PCM WAV files are read directly, other formats are decoded with
 * MediaCodec; a file that can't be read is drawn as a flat line.
 */
public class WaveformView extends View {

    /**
     * Sets the peak resolution: at 100 per second a 3 s sound yields about 300 peaks, whatever its
     * sample rate.
     */
    private static final int PEAKS_PER_SECOND = 100;

    /**** FIELDS ****/

    private boolean initialized = false;
    private boolean fitWidth;
    /**
     * Read from the media metadata in setSoundFile; it is 0 when the file can't be read, which
     * turns off the widening in onMeasure.
     */
    private long soundDuration; // ms
    private long videoDuration; // ms
    /**
     * Stays null until the background read finishes, and stays null if the read fails; the read
     * result is stored through a runnable posted to the UI thread.
     */
    private float[] peaks; // 0..1, one per 1/PEAKS_PER_SECOND s
    /**
     * Incremented by each setSoundFile; a finished read stores its peaks only if no later call has
     * changed it since.
     */
    private int loadGeneration = 0;

    /**
     * Horizontal scroll offset in this view's pixels; the played colour starts from here.
     */
    private int offsetX;
    private int visibleWidth;
    /**
     * Width from the last measure spec, used as the visible width when not fitting and no width
     * has been set.
     */
    private int offeredWidth;
    /**
     * Playback position in the same unit as videoDuration; onDraw scales it to a pixel.
     */
    private int videoPosition;

    private Paint wavePaint;
    private Paint playedPaint;
    /**
     * Reused for the clip bounds so that onDraw allocates nothing per frame.
     */
    private final Rect clip = new Rect();

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        wavePaint = new Paint();
        wavePaint.setColor(Color.WHITE);
        playedPaint = new Paint();
        playedPaint.setColor(ContextCompat.getColor(context, R.color.pink_lipp));
    }

    public void setSoundFile(final String path, long videoDuration, boolean fitWidth) {
        this.videoDuration = videoDuration;
        this.fitWidth = fitWidth;
        // The duration is read synchronously on the calling thread; only the peaks are read on the
        // new thread below.
        this.soundDuration = LippUtils.Media.getMediaFileDuration(new File(path));
        // Scroll, position and peaks are reset before the read starts, so the view shows a flat
        // line until the thread posts its result.
        this.peaks = null;
        this.offsetX = 0;
        this.visibleWidth = 0;
        this.videoPosition = 0;
        this.initialized = true;

        // Captured by the runnable: if setSoundFile is called again before this read finishes, the
        // stale result is discarded because generation no longer matches.
        final int generation = ++loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final float[] result = readPeaks(path);
                // post runs the assignment on the UI thread, where onDraw reads peaks.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == loadGeneration) {
                            peaks = result;
                            invalidate();
                        }
                    }
                });
            }
        }).start();

        // Layout is requested because the measured width depends on the new sound duration.
        requestLayout();
        invalidate();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void updateVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
        // A new video duration changes both the measured width and the played x, hence both layout
        // and redraw.
        requestLayout();
        invalidate();
    }

    public void setVideoPosition(int videoPosition) {
        this.videoPosition = videoPosition;
        invalidate();
    }

    public void setOffsetXAndVisibleWidth(int offsetX, int visibleWidth) {
        // Set by the scroll container; a visibleWidth above 0 takes precedence over the measured
        // widths in getVisibleWidth.
        this.offsetX = offsetX;
        this.visibleWidth = visibleWidth;
        invalidate();
    }

    /**** VIEW ****/

    /**
     * Width that shows the video duration: the one given by setOffsetXAndVisibleWidth, else the
     * view's own width when fitting, else the width offered by the parent (the scroll view's).
     */
    private int getVisibleWidth() {
        if (visibleWidth > 0) {
            return visibleWidth;
        }
        return fitWidth ? getWidth() : offeredWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // super sets the default measured size first; offeredWidth keeps the parent's width for
        // getVisibleWidth.
        offeredWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Only when scrolling is the width set to visible × sound/video, and never below visible:
        // visible 1000 px, sound 30000 ms and video 10000 ms give 3000 px, while sound 5000 ms
        // still gives 1000 px.
        if (initialized && !fitWidth && videoDuration > 0 && soundDuration > 0) {
            final int visible = getVisibleWidth();
            setMeasuredDimension(Math.max(visible, (int) (visible * soundDuration / videoDuration)), getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!initialized) {
            return;
        }

        final int width = getWidth();
        final float centerY = getHeight() / 2f;
        // The played pixel is offsetX plus the position scaled to the visible width: offset 200,
        // visible 1000, video 10000 ms and position 2500 give 450; position 0 gives 0, so nothing
        // is drawn as played.
        final float playedX = videoPosition > 0 && videoDuration > 0 ? offsetX + (float) videoPosition * getVisibleWidth() / videoDuration : 0;

        // Fallback while loading, after a failed read or before layout: a flat centre line with
        // the played segment over it.
        if (peaks == null || peaks.length == 0 || width == 0) {
            canvas.drawLine(0, centerY, width, centerY, wavePaint);
            if (playedX > 0) {
                canvas.drawLine(offsetX, centerY, playedX, centerY, playedPaint);
            }
            return;
        }

        // Only the columns inside the clip are drawn, so a wide, scrolled view draws just its
        // visible part.
        canvas.getClipBounds(clip);
        final int start = Math.max(0, clip.left);
        final int end = Math.min(width, clip.right);
        for (int x = start; x < end; x++) {
            // Each column takes the peaks in [from, to): 300 peaks over 600 px give column 5 from
            // 2 and to max(3, 3) = 3, while 3000 peaks give 25..30. The long cast keeps x × length
            // from overflowing int.
            final int from = (int) ((long) x * peaks.length / width);
            final int to = Math.max(from + 1, (int) ((long) (x + 1) * peaks.length / width));
            float peak = 0;
            for (int i = from; i < to && i < peaks.length; i++) {
                peak = Math.max(peak, peaks[i]);
            }
            // The half height is at least 0.5 px, so silence still shows a thin line; a peak of 1
            // reaches both the top and the bottom.
            final float half = Math.max(0.5f, peak * centerY);
            // Columns from offsetX up to, but not including, playedX use the played paint.
            canvas.drawLine(x, centerY - half, x, centerY + half, x >= offsetX && x < playedX ? playedPaint : wavePaint);
        }
    }

    /**** READING ****/

    private static float[] readPeaks(String path) {
        try {
            // The reader is chosen by file extension alone. Any exception, including runtime ones
            // from malformed data, is logged and yields null, which onDraw shows as a flat line.
            if (path.toLowerCase().endsWith(".wav")) {
                return readWavPeaks(path);
            }
            return decodePeaks(path);
        } catch (Exception e) {
            Log.log(Log.LOG.ERROR, "Can't read the sound file " + path + ": " + e);
            return null;
        }
    }

    private static float[] readWavPeaks(String path) throws IOException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
        try {
            final byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                throw new IOException("not a RIFF file");
            }
            // This is the RIFF size; it is not needed because the chunk walk below finds the data.
            in.readInt();
            in.readFully(id); // WAVE

            // These defaults apply if no fmt chunk comes before the data chunk.
            int channels = 1, sampleRate = 44100, bits = 16;
            while (true) {
                in.readFully(id);
                final String chunk = new String(id, "US-ASCII");
                // WAV fields are little-endian while DataInputStream reads big-endian, hence the
                // reverseBytes calls.
                final int size = Integer.reverseBytes(in.readInt());
                if ("fmt ".equals(chunk)) {
                    in.readShort(); // format
                    channels = Short.reverseBytes(in.readShort());
                    sampleRate = Integer.reverseBytes(in.readInt());
                    in.readInt(); // byte rate
                    in.readShort(); // block align
                    bits = Short.reverseBytes(in.readShort());
                    // The 16 bytes just read are the basic fmt fields; any extension after them is
                    // skipped.
                    in.skipBytes(size - 16);
                } else if ("data".equals(chunk)) {
                    // The stream is left at the first sample byte, and everything after it is read
                    // as samples until the end of the file.
                    break;
                } else {
                    // Other chunks, such as LIST, are skipped by their declared size.
                    in.skipBytes(size);
                }
            }

            final int bytesPerSample = bits / 8;
            // Samples per peak include the interleaved channels: 44100 Hz stereo gives 441 frames,
            // which is 882 samples per peak.
            final int framesPerPeak = Math.max(1, sampleRate / PEAKS_PER_SECOND);
            final PeakCollector collector = new PeakCollector(framesPerPeak * channels);
            // The buffer length is a multiple of the sample size, and leftover carries a split
            // sample over into the next read.
            final byte[] buffer = new byte[8192 * bytesPerSample];
            int read;
            int leftover = 0;
            while ((read = in.read(buffer, leftover, buffer.length - leftover)) > 0) {
                final int total = leftover + read;
                // For example, a total of 8191 bytes with 2-byte samples uses 8190, and the last
                // byte is moved to the front.
                final int usable = total - total % bytesPerSample;
                for (int i = 0; i < usable; i += bytesPerSample) {
                    if (bytesPerSample == 2) {
                        // Signed 16-bit little-endian: the low byte is masked and the high byte is
                        // shifted with its sign, then |value| / 32768 maps to 0..1, where -32768
                        // gives exactly 1.
                        collector.add(Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))) / 32768f);
                    } else {
                        // 8-bit samples are unsigned, with 128 as silence.
                        collector.add(Math.abs((buffer[i] & 0xff) - 128) / 128f);
                    }
                }
                leftover = total - usable;
                System.arraycopy(buffer, usable, buffer, 0, leftover);
            }
            return collector.result();
        } finally {
            in.close();
        }
    }

    @SuppressWarnings("deprecation")
    private static float[] decodePeaks(String path) throws IOException {
        final MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(path);
            MediaFormat format = null;
            // The first track with an audio MIME type is selected; a file without one gives null.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                final MediaFormat trackFormat = extractor.getTrackFormat(i);
                if (trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    format = trackFormat;
                    extractor.selectTrack(i);
                    break;
                }
            }
            if (format == null) {
                return null;
            }

            // The decoder is created for the track's own MIME type and configured without a
            // surface.
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            // Uses the same grouping as the WAV path, taken from the track's sample rate and
            // channel count.
            final int samplesPerPeak = Math.max(1, format.getInteger(MediaFormat.KEY_SAMPLE_RATE) / PEAKS_PER_SECOND)
                    * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            final PeakCollector collector = new PeakCollector(samplesPerPeak);
            final ByteBuffer[] inputBuffers = codec.getInputBuffers();
            // These are the buffer arrays that the deprecation suppression covers; the output
            // array is fetched again when the codec reports that it changed.
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;

            while (true) {
                if (!inputDone) {
                    // Waits up to 10 ms for an input slot; when none is free, the loop goes on to
                    // drain the output.
                    final int inIndex = codec.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        final int size = extractor.readSampleData(inputBuffers[inIndex], 0);
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer flagged as end of stream tells the codec to flush.
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                final int outIndex = codec.dequeueOutputBuffer(info, 10000);
                if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                } else if (outIndex >= 0) {
                    final ByteBuffer output = outputBuffers[outIndex];
                    // Only the valid region [offset, offset + size) is read, as 16-bit PCM in
                    // native byte order.
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    final ShortBuffer samples = output.slice().order(ByteOrder.nativeOrder()).asShortBuffer();
                    while (samples.hasRemaining()) {
                        collector.add(Math.abs(samples.get()) / 32768f);
                    }
                    // The buffer's position and limit are reset before it goes back to the codec.
                    output.clear();
                    codec.releaseOutputBuffer(outIndex, false);
                    // The loop ends only when the codec emits its end-of-stream buffer.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            return collector.result();
        } finally {
            // Releases the codec, then the extractor, even after an exception.
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    /**
     * Keeps the highest amplitude of each run of samplesPerPeak samples.
     */
    private static class PeakCollector {
        private final int samplesPerPeak;
        /**
         * Grows by doubling; the slot at count is the peak currently being built.
         */
        private float[] peaks = new float[1024];
        private int count = 0;
        private int samples = 0;

        PeakCollector(int samplesPerPeak) {
            this.samplesPerPeak = samplesPerPeak;
        }

        void add(float amplitude) {
            if (count == peaks.length) {
                // The array doubles before the write, so peaks[count] always exists.
                final float[] larger = new float[peaks.length * 2];
                System.arraycopy(peaks, 0, larger, 0, count);
                peaks = larger;
            }
            // Amplitudes are capped at 1, and the current slot keeps the maximum; new slots start
            // at 0 from array creation.
            peaks[count] = Math.max(peaks[count], Math.min(1f, amplitude));
            // After samplesPerPeak samples the next slot begins: with 882, the 882nd add closes
            // peak 0.
            if (++samples == samplesPerPeak) {
                samples = 0;
                count++;
            }
        }

        float[] result() {
            // A partial last group still counts: 1000 samples at 441 per peak give 2 full peaks
            // plus one, so 3 values.
            final float[] result = new float[count + (samples > 0 ? 1 : 0)];
            System.arraycopy(peaks, 0, result, 0, result.length);
            return result;
        }
    }
}

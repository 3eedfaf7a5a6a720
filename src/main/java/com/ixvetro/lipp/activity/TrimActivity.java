/*
 * Copies the chosen video into a temporary mp4 with GetLocalVideoTask, lets the user pick a window
 * of 3 to 30 seconds with a two-thumb range bar while a looping preview plays, then passes the
 * window's start and end to CoffeeVideoTask and returns the LocalLippVideo it builds. Gallery
 * videos wait for the user to trim; other videos go straight to processing once copied. While a
 * task runs, a loading view shows a chain of progress steps, one ObjectAnimator per step, each
 * started from the previous one's end callback. isDownloadingDone chooses between the downloading
 * and trimming step labels and time estimates.
 */
package com.ixvetro.lipp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LocalLippVideo;
import com.ixvetro.lipp.core.server.task.GetLocalVideoTask;
import com.ixvetro.lipp.ui.RangeSeekBar;
import com.ixvetro.lipp.ui.TimeRulerView;
import com.ixvetro.lipp.ui.videoview.TextureVideoView;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.media.CoffeeVideoTask;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.io.IOException;

public class TrimActivity extends BaseAppbarActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, View.OnClickListener, BaseActivity.LoadingListener,
        GetLocalVideoTask.GetLocalVideoListener, RangeSeekBar.RangeSeekBarListener, CoffeeVideoTask.CoffeeVideoListener,
        Animator.AnimatorListener {
    public static final String RESULT_EXTRA_LOCAL_LIPP_VIDEO = LocalLippVideo.class.getName();
    public static final String RESULT_EXTRA_IS_FROM_GALLERY = "isFromGallery";
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_INCOMPATIBLE_FORMAT = 2;
    public static final int RESULT_INCOMPATIBLE_LENGTH = 3;
    /**
     * Window and source limits, all in milliseconds: the trimmed window must be 3000 to 30000, and
     * onPrepared rejects a source shorter than 3000 or longer than 300000.
     */
    private static final long VIDEO_LENGTH_MIN = 3000;
    private static final long VIDEO_LENGTH_MAX = 30000;
    private static final long VIDEO_IMPORTED_LENGTH_MAX = 300000;
    private static final String ARG_VIDEO_URI = "videoUri";
    private static final String ARG_IS_FROM_GALLERY = "isFromGallery";
    private TextureVideoView textureVideoView;
    private RangeSeekBar rangeSeekBar;
    private TimeRulerView timeRulerView;
    private Uri videoUri;
    private File videoFile;
    private GetLocalVideoTask getLocalVideoTask;
    private CoffeeVideoTask coffeeVideoTask;
    /**
     * Created with the activity, so it posts to the thread that built the activity; it only ever
     * carries stopRunnable.
     */
    private Handler handler = new Handler();
    /**
     * Fires when the selected window has played to its end; stop then start seeks back to thumb 0
     * and schedules itself again, so the preview loops.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
            start();
        }
    };
    private String[] downloadingSteps;
    private String[] trimmingSteps;
    /**
     * Becomes true once the copy finishes and never goes back; it switches the loading labels, the
     * title and the step time estimate.
     */
    private boolean isDownloadingDone = false;
    private ObjectAnimator progressAnimator;
    /**
     * Index into the current array from getLoadingDescriptions; it is set to that array's length
     * to end the step chain.
     */
    private int currentStep;
    private boolean isFromGallery;

    /**
     * The isFromGallery flag decides whether the user trims first or the copied video goes
     * straight to processing.
     */
    public static Intent newIntent(Context context, Uri videoUri, boolean isFromGallery) {
        Intent intent = new Intent(context, TrimActivity.class);
        intent.putExtra(ARG_VIDEO_URI, videoUri);
        intent.putExtra(ARG_IS_FROM_GALLERY, isFromGallery);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trim);
        actionBar.setDisplayHomeAsUpEnabled(true);

        textureVideoView = findViewById(R.id.trim_video);
        textureVideoView.setOnPreparedListener(this);
        textureVideoView.setOnCompletionListener(this);
        textureVideoView.setOnErrorListener(this);

        rangeSeekBar = findViewById(R.id.trim_range_seek_bar);
        // The scale and the second thumb are placeholders; onGetLocalVideoEnd resets them to the
        // real length once the file is copied.
        rangeSeekBar.setScaleStep(10.0f);
        rangeSeekBar.setScaleRangeMax(10.0f);        // Just temporary;
        rangeSeekBar.getThumbAt(0).setValue(0);
        rangeSeekBar.getThumbAt(1).setValue(10.0f);  // Just temporary;
        rangeSeekBar.setListener(this);

        timeRulerView = findViewById(R.id.trim_time);

        if (getIntent().hasExtra(ARG_VIDEO_URI)) {
            videoUri = getIntent().getParcelableExtra(ARG_VIDEO_URI);
            isFromGallery = getIntent().getBooleanExtra(ARG_IS_FROM_GALLERY, false);

            try {

                // Copy destination in the default temp directory; if it cannot be created the
                // activity ends with RESULT_ERROR.
                videoFile = File.createTempFile("Lipp-", ".mp4");
            } catch (IOException e) {
                setResult(RESULT_ERROR);
                finish();

                return;
            }

            // The on-screen trim button gets a click listener only on long devices; the menu
            // action also starts processing on any device.
            if (LippUtils.Device.isLongDevice(this)) {
                ((LinearLayout) findViewById(R.id.trim_footer_area)).setWeightSum(3.0f);

                findViewById(R.id.trim_action_trim).setOnClickListener(this);
            }

            downloadingSteps = getResources().getStringArray(R.array.trim_downloading);
            trimmingSteps = getResources().getStringArray(R.array.trim_trimming);

            // Passing this as the LoadingListener routes a user cancel to onLoadingCancelled,
            // which stops whichever task is running.
            setLoading(true, this);

            getLocalVideoTask = new GetLocalVideoTask(this, this, videoUri, videoFile);
            getLocalVideoTask.execute();

            // Stays the result unless a later failure or success replaces it, so backing out
            // reports a cancel.
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_ERROR);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Also removes the pending loop callback, so playback does not resume while the activity
        // is paused.
        stop();
    }

    @Override
    protected void onDestroy() {
        // The copy of the picked video belongs to this screen alone; the trimmed result is
        // another file.
        if (videoFile != null) {
            videoFile.delete();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_trim, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_trim:
                startProcessing();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void start() {
        // Window length in milliseconds from the two thumbs; for thumbs at 2000 and 12000 it is
        // 10000, so the loop restarts after 10000 ms.
        final long duration = (long) (rangeSeekBar.getThumbAt(1).getValue() - rangeSeekBar.getThumbAt(0).getValue());

        handler.postDelayed(stopRunnable, duration);

        textureVideoView.start();
        // Seeks after start so playback begins at the first thumb instead of wherever the player
        // last stopped.
        textureVideoView.seekTo((int) rangeSeekBar.getThumbAt(0).getValue());

        findViewById(R.id.trim_range_seek_bar_cursor).setVisibility(View.VISIBLE);

        // First snaps the cursor to thumb 0's centre with zero duration, then moves it linearly to
        // thumb 1's centre over the window length, so it tracks the playing position.
        ViewPropertyAnimator.animate(findViewById(R.id.trim_range_seek_bar_cursor))
                .translationX(rangeSeekBar.getThumbAt(0).getDrawable().getBounds().centerX()).setDuration(0)
                .start();

        ViewPropertyAnimator.animate(findViewById(R.id.trim_range_seek_bar_cursor))
                .setInterpolator(new LinearInterpolator())
                .translationX(rangeSeekBar.getThumbAt(1).getDrawable().getBounds().centerX()).setDuration(duration)
                .start();
    }

    private void stop() {
        findViewById(R.id.trim_range_seek_bar_cursor).setVisibility(View.GONE);

        // Removing the callback keeps the loop from restarting a preview the user has paused.
        handler.removeCallbacks(stopRunnable);

        if (textureVideoView.isPlaying()) {
            textureVideoView.pause();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Length is read from the copied file, not from the MediaPlayer; e.g. 2000 or 400000 ms
        // ends with RESULT_INCOMPATIBLE_LENGTH.
        final long videoDuration = LippUtils.Media.getMediaFileDuration(videoFile);

        if (videoDuration < VIDEO_LENGTH_MIN || videoDuration > VIDEO_IMPORTED_LENGTH_MAX) {
            setResult(RESULT_INCOMPATIBLE_LENGTH);
            finish();
        } else {
            timeRulerView.setDuration(videoDuration);

            // start followed at once by stop leaves the player seeked to thumb 0 and paused, with
            // no loop pending and the cursor hidden.
            start();

            stop();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Do nothing.
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Every playback error is reported as an incompatible format; returning true marks it
        // handled, so MediaPlayer does not go on to call onCompletion.
        setResult(RESULT_INCOMPATIBLE_FORMAT);
        finish();

        return true;
    }

    @Override
    public void onGetLocalVideoEnd(File videoFile) {
        // The callback's file argument is ignored; the check uses the activity's own videoFile.
        getLocalVideoTask = null;
        isDownloadingDone = true;

        if (this.videoFile.exists()) {
            setLoading(false);

            final long videoLength = LippUtils.Media.getMediaFileDuration(this.videoFile);
            rangeSeekBar.setScaleRangeMax(videoLength);
            rangeSeekBar.getThumbAt(0).setValue(0);
            // Opens the window at the start and caps it at VIDEO_LENGTH_MAX; a 45000 ms video gets
            // 0 to 30000, an 8000 ms video gets 0 to 8000.
            rangeSeekBar.getThumbAt(1).setValue(Math.min(videoLength, VIDEO_LENGTH_MAX));

            if (isFromGallery) {
                // Ask the user to trim it first.
                textureVideoView.setVideoPath(this.videoFile.getPath());

                // Tap to play or pause is enabled only here, once the file exists and is loaded
                // into the player.
                findViewById(R.id.trim_video_area).setOnClickListener(this);

            } else {
                // Send directly to coffee video task.
                startProcessing();
            }
        } else {
            setResult(RESULT_ERROR);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.trim_video_area:
                if (textureVideoView.isPlaying()) {
                    stop();

                } else {
                    start();
                }

                break;
            case R.id.trim_action_trim:
                startProcessing();
                break;
        }
    }

    @Override
    public void onCreate(RangeSeekBar rangeSeekBar, int index, float value) {

    }

    @Override
    public void onSeek(RangeSeekBar rangeSeekBar, int index, float value) {
        // Playback stops while a thumb is dragged; the player then seeks to the moved thumb so the
        // frame under it shows.
        if (textureVideoView.isPlaying()) {
            stop();
        }

        onRangeSeekBarStep(index);

        textureVideoView.seekTo((int) this.rangeSeekBar.getThumbAt(index).getValue());
    }

    @Override
    public void onSeekStart(RangeSeekBar rangeSeekBar, int index, float value) {
        onRangeSeekBarStep(index);
    }

    @Override
    public void onSeekStop(RangeSeekBar rangeSeekBar, int index, float value) {
        // After the clamp, start replays the new window from thumb 0.
        onRangeSeekBarStep(index);

        start();
    }

    /**
     * Keeps the window between VIDEO_LENGTH_MIN and VIDEO_LENGTH_MAX by moving only the thumb that
     * was dragged. E.g. with thumb 1 at 10000, dragging thumb 0 to 8000 gives 2000, so thumb 0 is
     * set to 7000; with thumb 0 at 5000, dragging thumb 1 to 45000 gives 40000, so thumb 1 is set
     * to 35000.
     */
    private void onRangeSeekBarStep(int thumbMoved) {
        if (thumbMoved == 0) {
            // Check small length and too big length.
            if ((rangeSeekBar.getThumbAt(1).getValue() - rangeSeekBar.getThumbAt(0).getValue()) < VIDEO_LENGTH_MIN) {
                rangeSeekBar.getThumbAt(0).setValue(rangeSeekBar.getThumbAt(1).getValue() - VIDEO_LENGTH_MIN);

            } else if ((rangeSeekBar.getThumbAt(1).getValue() - rangeSeekBar.getThumbAt(0).getValue()) > VIDEO_LENGTH_MAX) {
                rangeSeekBar.getThumbAt(0).setValue(rangeSeekBar.getThumbAt(1).getValue() - VIDEO_LENGTH_MAX);
            }

        } else if (thumbMoved == 1) {
            // Check small length and too big length.
            if ((rangeSeekBar.getThumbAt(1).getValue() - rangeSeekBar.getThumbAt(0).getValue()) < VIDEO_LENGTH_MIN) {
                rangeSeekBar.getThumbAt(1).setValue(rangeSeekBar.getThumbAt(0).getValue() + VIDEO_LENGTH_MIN);

            } else if ((rangeSeekBar.getThumbAt(1).getValue() - rangeSeekBar.getThumbAt(0).getValue()) > VIDEO_LENGTH_MAX) {
                rangeSeekBar.getThumbAt(1).setValue(rangeSeekBar.getThumbAt(0).getValue() + VIDEO_LENGTH_MAX);
            }
        }
    }

    private void startProcessing() {
        // Loading is shown before the task starts, and stop ends the preview loop so it cannot
        // restart behind the loading view.
        setLoading(true, this);

        stop();

        // Thumb values are milliseconds truncated to long; they become the start and end of the
        // trim.
        final CoffeeVideoTask.LocalVideoConfig localVideoConfig = new CoffeeVideoTask.LocalVideoConfig(videoFile,
                (long) rangeSeekBar.getThumbAt(0).getValue(), (long) rangeSeekBar.getThumbAt(1).getValue());
        coffeeVideoTask = new CoffeeVideoTask(this, this, localVideoConfig);
        coffeeVideoTask.execute();
    }

    @Override
    public void onCoffeeVideoEnd(CoffeeVideoTask.LocalVideoConfig localVideoConfig, boolean result) {
        coffeeVideoTask = null;

        if (result) {
            // The result pairs the watermarked muted video path with the separate audio path.
            final LocalLippVideo localLippVideo = new LocalLippVideo(localVideoConfig.getVideoWatermarkedMutedPath(),
                    localVideoConfig.getAudioPath());

            final Intent resultintent = new Intent();
            resultintent.putExtra(RESULT_EXTRA_LOCAL_LIPP_VIDEO, localLippVideo);
            resultintent.putExtra(RESULT_EXTRA_IS_FROM_GALLERY, isFromGallery);
            setResult(RESULT_OK, resultintent);
            finish();

        } else {
            // TODO: Handle this error. For now, just show a SnackBar and let the user continue.
            setLoading(false);

            // The result stays RESULT_CANCELED and the range bar keeps its thumbs, so the user can
            // start processing again.
            showSnackBar(R.string.trim_error_process_video);
        }
    }

    /**
     * Hooks used by the base class for the full-screen loading view: its status bar colour, view
     * id and layout.
     */
    @Override
    protected int getLoadingStatusBarColor() {
        return android.R.color.black;
    }

    @Override
    protected int getLoadingViewId() {
        return R.id.prolonged_loading_id;
    }

    @Override
    protected int getLoadingLayoutId() {
        return R.layout.layout_prolonged_loading;
    }

    /**
     * Starts the animated drawable, sets the bar's maximum, and begins the step chain from step 0
     * each time loading is shown.
     */
    @Override
    protected void onLoadingShown() {
        final ImageView anim = loadingView.findViewById(R.id.prolonged_loading_drawable);
        final ProgressBar progress = loadingView.findViewById(R.id.prolonged_loading_progress);

        anim.setImageResource(R.drawable.alien_anim);

        ((Animatable) anim.getDrawable()).start();

        progress.setMax(LippUtils.getProgressBarMax(this));

        currentStep = 0;

        setNextStep();
    }

    @Override
    protected void onLoadingHidden() {
        // Cancelling runs onAnimationCancel, which moves currentStep past the last step, so the
        // end callback after a cancel starts no further step.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }

    @Override
    public void onLoadingCancelled() {
        if (getLocalVideoTask != null) {
            // Cancels with interrupt and drops the reference; only one of the two tasks is
            // expected to be non-null at a time.
            getLocalVideoTask.cancel(true);

            getLocalVideoTask = null;
        }

        if (coffeeVideoTask != null) {
            coffeeVideoTask.cancel(true);

            coffeeVideoTask = null;
        }
    }

    private void setNextStep() {
        // TODO: CHECK CANCELLED.
        final ProgressBar progress = loadingView.findViewById(R.id.prolonged_loading_progress);
        final int estimatedTime;

        // Total estimate in milliseconds: 15000 for the copy, or four times the window while
        // trimming; e.g. a 10000 ms window gives 40000.
        if (!isDownloadingDone) {
            estimatedTime = 15000;

        } else {
            // TODO: AVERAGE TIME FOR ALL STEPS.
            estimatedTime = (int) ((rangeSeekBar.getThumbAt(1).getValue() - rangeSeekBar.getThumbAt(0).getValue()) * 4);
        }

        // Each step fills the bar from 0 to full, except the last, which stops at 95% of the
        // maximum. Each step lasts estimatedTime divided by the number of steps; e.g. 40000 over 4
        // steps is 10000 ms each.
        progressAnimator = ObjectAnimator.ofInt(progress, "progress", 0,
                (int) ((currentStep != getLoadingDescriptions().length - 1 ? 1.0f : 0.95f) * progress.getMax()));
        progressAnimator.setDuration(estimatedTime / getLoadingDescriptions().length);
        // Middle steps accelerate into the next one; the last step eases in and out as it nears
        // 95%.
        progressAnimator.setInterpolator(currentStep != getLoadingDescriptions().length - 1 ? new AccelerateInterpolator()
                : new AccelerateDecelerateInterpolator());
        progressAnimator.addListener(this);
        progressAnimator.start();
    }

    @Override
    public void onAnimationStart(Animator animation) {
        final TextView title = loadingView.findViewById(R.id.prolonged_loading_title);
        final TextView description = loadingView.findViewById(R.id.prolonged_loading_description);
        final String[] descriptionTexts = getLoadingDescriptions();

        // Labels the step that is starting; the title gets the 1-based step number and the step
        // count as format arguments.
        description.setText(descriptionTexts[currentStep]);

        title.setText(getString(!isDownloadingDone ? R.string.trim_downloading_title : R.string.trim_trimming_title,
                currentStep + 1, descriptionTexts.length));
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        progressAnimator = null;

        // Chains to the next step until the array runs out; after the last step the bar rests at
        // 95% until the task reports back.
        if (++currentStep < getLoadingDescriptions().length) {
            setNextStep();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Pushing currentStep to the array length is what stops onAnimationEnd from chaining
        // another step.
        currentStep = getLoadingDescriptions().length;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // Do nothing.
    }

    /**
     * The array follows isDownloadingDone, so the step labels and the step count both change once
     * the copy finishes.
     */
    private String[] getLoadingDescriptions() {
        final String[] descriptionTexts;

        if (!isDownloadingDone) {
            descriptionTexts = downloadingSteps;

        } else {
            descriptionTexts = trimmingSteps;
        }

        return descriptionTexts;
    }
}

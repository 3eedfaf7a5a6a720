/*
 * Drives the voice-recording panel of the record screen: a ViewAnimator switching between a
 * hold-to-record button, the recorded waveform and a row of voice filters, while storing voices
 * and filters in the application's current Lipp. Voices are stacked in slots: voiceCount grows
 * when a recording starts and shrinks when a take is discarded or removed, and
 * getCurrentVoiceIndex (voiceCount - 1) picks the slot used by every file and filter call.
 * Pressing the button starts the activity's audio recorder, a progress animation and a timed stop
 * after LIPP_MAX_DURATION; a release, the timer or onPause stops it. Choosing a filter stores it,
 * runs a FilterLippTask whose onFilterLippEnd callback settles the state, and bounces the chosen
 * icon in a loop while filtering. Each state change is reported to the ContentsListener under
 * TAB_RECORD.
 */
package com.ixvetro.lipp.activity.holder.record;

import android.graphics.drawable.Animatable;
import android.media.AudioRecord;
import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.activity.RecordActivity;
import com.ixvetro.lipp.core.LippFilterManager;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.LippFilter;
import com.ixvetro.lipp.ui.waveform.WaveformView;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.ixvetro.lipp.utils.media.FilterLippTask;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.parse.ParseInstallation;

import java.util.ArrayList;

public class RecordContentHolder extends ViewAnimatorHolder implements View.OnClickListener, View.OnTouchListener, FilterLippTask.FilterLippListener, Animator.AnimatorListener {

    private static final int CONTENT_RECORDING = 0;
    private static final int CONTENT_RECORDED = CONTENT_RECORDING + 1;
    private static final int CONTENT_FILTER = CONTENT_RECORDING + 2;

    /**
     * Values: RECORDING 1, RECORDED 2, RECORD_IDLE 3, FILTER_IDLE 4, FILTERING 5, FILTERED 6.
     */
    public static final int STATE_RECORDING = CONTENT_RECORDED;
    public static final int STATE_RECORDED = CONTENT_RECORDED + 1;
    public static final int STATE_RECORD_IDLE = CONTENT_RECORDED + 2;
    public static final int STATE_FILTER_IDLE = CONTENT_RECORDED + 3;
    public static final int STATE_FILTERING = CONTENT_RECORDED + 4;
    public static final int STATE_FILTERED = CONTENT_RECORDED + 5;
    /**
     * Checked only by onClickAddVoice; startRecord itself does not test it.
     */
    public static final int VOICES_MAX = 10;
    private int currentState = STATE_RECORD_IDLE;
    /**
     * Number of voice slots in use; 0 means no voice, which makes the current index -1.
     */
    private int voiceCount = 0;
    private WaveformView waveformView;
    private ObjectAnimator progressAnimator;
    private ProgressBar progressBar;
    private ContentsListener listener;
    private FilterLippTask filterTask;
    private LinearLayout filtersLayout;

    /**
     * Posted by startRecord to stop and keep the take once the maximum duration elapses.
     */
    private Runnable runnableEndRecord = new Runnable() {
        @Override
        public void run() {
            stopRecord(true);
        }
    };
    /**
     * Wall-clock start of the current take; stopRecord subtracts it to get the take's length.
     */
    private long timeStartRecord;
    private AnimatorSet filteringAnimation;
    private Lipp currentLipp;

    public RecordContentHolder(ViewAnimator viewAnimator, ContentsListener listener) {
        super(viewAnimator);
        this.listener = listener;
        this.currentLipp = LippApplication.getInstance(getContext()).getCurrentLipp();

        this.viewAnimator.findViewById(R.id.record_bt_record).setOnTouchListener(this);
        this.viewAnimator.findViewById(R.id.record_voice_recorded).setOnClickListener(this);
        progressBar = this.viewAnimator.findViewById(R.id.record_progressbar_record);
        progressBar.setMax(LippUtils.getProgressBarMax(getContext()));
        // Fills the bar from empty to full over the maximum duration at a constant rate, so its
        // fill tracks elapsed recording time.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, progressBar.getMax());
        progressAnimator.setDuration(RecordActivity.LIPP_MAX_DURATION);
        progressAnimator.setInterpolator(new LinearInterpolator());
        waveformView = this.viewAnimator.findViewById(R.id.record_wave_record);
        filtersLayout = this.viewAnimator.findViewById(R.id.record_filters);

        // Needs filtersLayout, which is assigned just above.
        setVoiceFilters(LippFilterManager.getInstance().getFilters());
        int translation = LippUtils.Device.dip2Px(getContext(), 32);

        filteringAnimation = new AnimatorSet();
        // The set first targets filtersLayout; onClick retargets both children to the tapped icon
        // before each start. It rises 32 dp in 300 ms, then falls back with a bounce over 600 ms.
        ObjectAnimator translationUpAnimation = ObjectAnimator.ofFloat(filtersLayout, "translationY", 0, -translation);
        translationUpAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        translationUpAnimation.setDuration(300);
        ObjectAnimator translationDownAnimation = ObjectAnimator.ofFloat(filtersLayout, "translationY", -translation, 0);
        translationDownAnimation.setInterpolator(new BounceInterpolator());
        translationDownAnimation.setDuration(600);
        filteringAnimation.playSequentially(translationUpAnimation, translationDownAnimation);
        filteringAnimation.addListener(this);
    }

    public boolean switchToRecordingView() {
        notifyStateChanged(STATE_RECORD_IDLE);
        return switchToChild(CONTENT_RECORDING);
    }


    public boolean switchToRecordedView() {
        notifyStateChanged(STATE_RECORDED);
        return switchToChild(CONTENT_RECORDED);
    }

    public boolean switchToFilterView() {
        notifyStateChanged(STATE_FILTER_IDLE);
        return switchToChild(CONTENT_FILTER);
    }

    private void startRecord() {

        // Recording starts only if the recorder resets and reports STATE_INITIALIZED; otherwise
        // voiceCount is untouched and a snackbar reports the failure.
        if (getRecordActivity().getLippAudioRecord().reset() && getRecordActivity().getLippAudioRecord().getState() == AudioRecord.STATE_INITIALIZED) {
            progressAnimator.setDuration(RecordActivity.LIPP_MAX_DURATION);
            progressAnimator.start();
            // Same duration as the progress animation, so the bar is full when the timed stop
            // fires.
            postDelayed(runnableEndRecord, RecordActivity.LIPP_MAX_DURATION);
            timeStartRecord = System.currentTimeMillis();
            getRecordActivity().getLippAudioRecord().start();

            // The new slot opens only once recording has started, so getCurrentVoiceIndex points
            // at the slot this take fills.
            incrementCurrentVoice();

            notifyStateChanged(STATE_RECORDING);
        } else {
            ((BaseActivity) getActivity()).showSnackBar(R.string.record_initialization_error);
        }
    }

    private void stopRecord(boolean proceed) {
        // Cleared first so a manual release is not followed by the timed stop.
        removeCallbacks(runnableEndRecord);
        progressAnimator.cancel();

        final RecordActivity recordActivity = getRecordActivity();

        // Everything below runs only while the recorder reports isRecording.
        if (recordActivity != null && recordActivity.getLippAudioRecord() != null && recordActivity.getLippAudioRecord().isRecording()) {
            recordActivity.getLippAudioRecord().stop();
            long timeRecorded = System.currentTimeMillis() - timeStartRecord;
            // A take is kept only when proceeding, at least 1000 ms long and with a lippable set;
            // for example a 700 ms tap, or any stop from onPause, takes the discard branch.
            if (proceed && timeRecorded >= 1000 && currentLipp.lippable != null) {
                currentLipp.addOriginalVoiceFile(getCurrentVoiceIndex(), recordActivity.getLippAudioRecord().getRecorderFile(recordActivity));

                // Increments the installation's "record" counter and saves it in the background.
                ParseInstallation.getCurrentInstallation().increment("record");
                ParseInstallation.getCurrentInstallation().saveInBackground();

                LippApplication.track(recordActivity.getString(R.string.stat_event_record),
                        new StatPropertiesHelper(getContext()).videoId(currentLipp.lippable.getId()).build());
                // Loads the take's waveform with the measured length and moves to the recorded
                // view.
                onVoiceChanged(timeRecorded);

            } else {
                // Deletes the slot opened by startRecord and lowers voiceCount without reloading
                // the previous voice.
                reset(false);
                recordActivity.showSnackBar(R.string.record_minimum);
                notifyStateChanged(STATE_RECORD_IDLE);
            }
        }
    }

    private void onVoiceChanged(long timeRecorded) {
        waveformView.setSoundFile(currentLipp.getOriginalVoiceFile(getCurrentVoiceIndex()).getPath(), timeRecorded, true);
        switchToRecordedView();
    }

    /**
     * Discards everything stored for the current slot, then closes it. Example: with 3 voices,
     * onClickRemove clears slot 2, leaves voiceCount 2 and shows slot 1 with its file's duration;
     * removing the only voice returns to the recording view instead.
     */
    private void reset(boolean needsToSwitch) {
        currentLipp.deleteOriginalVoiceFile(getCurrentVoiceIndex());
        currentLipp.deleteModifiedVoiceFile(getCurrentVoiceIndex());
        // This also clears the music start offset that the music panel sets on scroll.
        currentLipp.trackStartTime = 0;
        currentLipp.removeLippFilter(getCurrentVoiceIndex());

        unselectFilters();
        progressBar.setProgress(0);
        decrementCurrentVoice();

        if (voiceCount == 0) {
            switchToRecordingView();
        } else if (needsToSwitch) {
            onVoiceChanged(LippUtils.Media.getMediaFileDuration(currentLipp.getOriginalVoiceFile(getCurrentVoiceIndex())));
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The masked action drops the pointer index, so the comparisons also hold for multi-touch
        // events.
        int action = MotionEventCompat.getActionMasked(motionEvent);

        switch (view.getId()) {
            case R.id.record_bt_record:
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startRecord();
                        // Consuming the down keeps this listener receiving the up or cancel that
                        // ends the take.
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopRecord(true);
                        return true;
                }

                break;

        }
        return false;
    }

    public void onClickRemove() {
        reset(true);
    }

    public void notifyStateChanged(int state) {
        this.currentState = state;
        listener.onContentStateChange(ContentsHolder.TAB_RECORD, currentState);
    }


    public int getCurrentState() {
        return currentState;
    }

    public void setVideoProgress(int currentPosition) {
        if (waveformView != null)
            waveformView.setVideoPosition(currentPosition);
    }

    @Override
    public void onClick(View view) {
        LippFilter lippFilter;
        ImageView imageFilter;
        switch (view.getId()) {
            case R.id.record_voice_recorded:
                switchToFilterView();
                break;
            case R.id.item_filter_container:
                unselectFilters();

                lippFilter = (LippFilter) view.getTag();
                imageFilter = view.findViewById(R.id.item_filter_picture);
                imageFilter.setImageResource(lippFilter.resIdAnim);
                final Animatable animatable = (Animatable) imageFilter.getDrawable();
                animatable.start();
                // Moves the bounce from its previous target onto this icon.
                for (Animator animator : filteringAnimation.getChildAnimations()) {
                    animator.setTarget(imageFilter);
                }
                filteringAnimation.start();

                view.findViewById(R.id.item_filter_indicator).setVisibility(View.VISIBLE);
                // Tapping the filter already stored for this slot only replays the animation: no
                // task starts and the state is not changed.
                if (currentLipp.getLippFilter(getCurrentVoiceIndex()) == null || !currentLipp.getLippFilter(getCurrentVoiceIndex()).equals(lippFilter)) {
                    currentLipp.addLippFilter(getCurrentVoiceIndex(), lippFilter);
                    if (filterTask != null) {
                        // A running task is cancelled before the new one starts for this slot.
                        filterTask.cancel(true);
                    }
                    filterTask = new FilterLippTask(this, currentLipp, getCurrentVoiceIndex());
                    filterTask.execute();
                    // FILTERING makes onAnimationEnd restart the bounce, so it loops until
                    // onFilterLippEnd changes the state.
                    notifyStateChanged(STATE_FILTERING);

                    LippApplication.track(getContext(), R.string.stat_event_filter_select,
                            new StatPropertiesHelper(getContext()).filterName(currentLipp.getLippFilter(getCurrentVoiceIndex()).name).build());
                }
                break;
        }
    }

    /**
     * Restores every filter to its still image, hides every indicator and cancels the bounce; the
     * filter stored in the Lipp is left as it is.
     */
    private void unselectFilters() {
        LippFilter lippFilter;
        for (int i = 0; i < filtersLayout.getChildCount(); i++) {
            View filter = filtersLayout.getChildAt(i);
            ImageView imageFilter = filter.findViewById(R.id.item_filter_picture);
            lippFilter = (LippFilter) filter.getTag();
            imageFilter.setImageResource(lippFilter.resIdImage);
            filter.findViewById(R.id.item_filter_indicator).setVisibility(View.INVISIBLE);
        }
        filteringAnimation.cancel();
    }

    private void refreshSelectionFilters() {
        // Indicators follow the filter stored for the current slot, so they change whenever
        // voiceCount does; with none stored, every indicator is hidden.
        LippFilter currentLippFilter = currentLipp.getLippFilter(getCurrentVoiceIndex());
        for (int i = 0; i < filtersLayout.getChildCount(); i++) {
            View filter = filtersLayout.getChildAt(i);
            filter.findViewById(R.id.item_filter_indicator).setVisibility(filter.getTag().equals(currentLippFilter) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setVoiceFilters(ArrayList<LippFilter> filters) {
        // Cleared so a repeated call replaces the row instead of appending to it.
        if (filtersLayout.getChildCount() > 0) {
            filtersLayout.removeAllViews();
        }
        // disable clipping up to the content root so the bouncing filter can leave its bounds
        ViewGroup currentViewGroup = null;
        // Climbs from filtersLayout through its parents, including the view with id
        // record_content; the loop relies on filtersLayout or one of its ancestors having that id.
        do {
            if (currentViewGroup == null) {
                currentViewGroup = filtersLayout;
            } else {
                currentViewGroup = (ViewGroup) currentViewGroup.getParent();
            }
            currentViewGroup.setClipChildren(false);
        } while (currentViewGroup.getId() != R.id.record_content);

        RelativeLayout newFilter;
        ImageView imageFilter;
        for (LippFilter filter : filters) {
            newFilter = (RelativeLayout) LayoutInflater.from(viewAnimator.getContext()).inflate(R.layout.item_filter, filtersLayout, false);
            imageFilter = newFilter.findViewById(R.id.item_filter_picture);
            imageFilter.setImageResource(filter.resIdImage);
            // onClick, unselectFilters and refreshSelectionFilters all read this LippFilter tag
            // back.
            newFilter.setTag(filter);
            // onClick handles these items under item_filter_container, so it relies on the
            // inflated root having that id.
            newFilter.setOnClickListener(this);
            filtersLayout.addView(newFilter);
        }
    }

    @Override
    public void onFilterLippEnd(int voiceFilterIndex, boolean success) {
        // Cleared so a later selection does not cancel a finished task.
        filterTask = null;
        if (success) {
            // The bounce stops after its current run, since onAnimationEnd no longer sees
            // FILTERING.
            notifyStateChanged(STATE_FILTERED);
        } else {
            // no longer filtering, so the cancelled bounce does not start again
            currentState = STATE_FILTER_IDLE;
            unselectFilters();
            // Uses the index the task reported, not the current slot.
            currentLipp.removeLippFilter(voiceFilterIndex);
            ((BaseActivity) getActivity()).showSnackBar(R.string.record_error_filtering);
            notifyStateChanged(STATE_FILTER_IDLE);
        }
    }

    public void onClickNoFilter() {
        unselectFilters();
        // Drops the filtered file and the filter, leaving the slot with only its original
        // recording.
        currentLipp.deleteModifiedVoiceFile(getCurrentVoiceIndex());
        currentLipp.removeLippFilter(getCurrentVoiceIndex());
        switchToRecordedView();
    }

    public void onClickAddVoice() {
        // voiceCount is not raised here; a new slot opens only when startRecord succeeds.
        if (voiceCount >= VOICES_MAX) {
            ((BaseActivity) getActivity()).showSnackBar(R.string.recorder_voice_max);
        } else {
            LippApplication.track(getContext(), R.string.stat_event_voice_add);
            progressBar.setProgress(0);
            switchToRecordingView();
        }
    }

    public void onClickDone() {
        switchToRecordedView();
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Restarting here is what turns the one-shot set into a loop.
        if (currentState == STATE_FILTERING) {
            filteringAnimation.start();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    public void onPause() {
        // Passing false sends an active take to the discard branch of stopRecord, so a take
        // interrupted by a pause is never kept.
        stopRecord(false);
    }

    public void refreshViews() {
        if (currentLipp.hasVoice()) {
            // With a stored voice but no open slot, raising voiceCount to 1 makes slot 0 current;
            // only the current slot's voice is loaded.
            if (voiceCount == 0)
                incrementCurrentVoice();
            onVoiceChanged(LippUtils.Media.getMediaFileDuration(currentLipp.getOriginalVoiceFile(getCurrentVoiceIndex())));
        }
    }

    public int getCurrentVoiceIndex() {
        // Returns -1 when no voice exists, and callers reached with voiceCount 0 pass that -1 on.
        return (voiceCount - 1);
    }

    private void incrementCurrentVoice() {
        voiceCount++;
        refreshSelectionFilters();
    }

    private void decrementCurrentVoice() {
        voiceCount--;
        refreshSelectionFilters();
    }
}

/*
 * Drives the music panel of the record screen: a ViewAnimator switching between a no-music prompt,
 * a scrollable waveform of the chosen track and a volume slider, while editing the music fields of
 * the application's current Lipp. Every view switch goes through notifyStateChanged, which stores
 * the state and reports it to the ContentsListener under TAB_MUSIC. Scroll and volume gestures are
 * reported through notifyAction together with the state current at that moment. onLocalMusicSelect
 * loads a track's waveform against the Lipp's duration and shows it. Releasing the scroll maps its
 * offset to trackStartTime, and the volume view keeps the previous volume so Cancel can restore
 * it.
 */
package com.ixvetro.lipp.activity.holder.record;

import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.activity.RecordActivity;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.LocalMusic;
import com.ixvetro.lipp.ui.waveform.WaveformView;
import com.ixvetro.lipp.utils.LippUtils;

/**
 * @see ViewAnimatorHolder
 */
public class MusicContentHolder extends ViewAnimatorHolder implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    // actions
    public static final int ACTION_SCROLL_START = 1;
    public static final int ACTION_SCROLL_END = 2;
    public static final int ACTION_VOLUME_CHANGED = 3;
    // children
    private static final int CONTENT_NO_MUSIC = 0;
    private static final int CONTENT_MUSIC = 1;
    private static final int CONTENT_VOLUME = 2;

    // states
    public static final int STATE_CHOOSING = CONTENT_MUSIC;
    /**
     * State values are the child indexes shifted by one: showing child 0 reports STATE_CHOOSING
     * (1), child 1 reports STATE_CHOSE (2) and child 2 reports STATE_VOLUME (3).
     */
    public static final int STATE_CHOSE = CONTENT_VOLUME;
    public static final int STATE_VOLUME = CONTENT_VOLUME + 1;
    private final HorizontalScrollView scrollMusic;
    private int currentState = STATE_CHOOSING;
    private TextView musicHint;
    private WaveformView waveformView;
    private ContentsListener listener;
    private boolean hasScrolled = false;
    private ImageView musicVolumeIcon;
    private SeekBar musicVolumeBar;
    /**
     * Volume captured on entering the volume view; onClickCancel writes it back.
     */
    private float oldMusicVolume;
    private Lipp currentLipp;

    public MusicContentHolder(ViewAnimator itemView, ContentsListener listener) {
        super(itemView);

        musicVolumeBar = viewAnimator.findViewById(R.id.record_music_volume);
        musicVolumeBar.setOnSeekBarChangeListener(this);
        musicVolumeIcon = viewAnimator.findViewById(R.id.record_music_icon);
        scrollMusic = viewAnimator.findViewById(R.id.record_scroll_music);
        waveformView = viewAnimator.findViewById(R.id.record_wave_music);
        musicHint = viewAnimator.findViewById(R.id.record_music_hint);
        this.listener = listener;
        viewAnimator.findViewById(R.id.record_music_choose).setOnClickListener(this);
        scrollMusic.setOnTouchListener(this);

        // Fetched once; every read and write of music fields in this holder goes to this instance.
        currentLipp = LippApplication.getInstance(getContext()).getCurrentLipp();
    }

    public void switchToNoMusicView() {
        switchToChild(CONTENT_NO_MUSIC);
        notifyStateChanged(STATE_CHOOSING);
    }


    public void switchToMusicView() {
        switchToChild(CONTENT_MUSIC);
        notifyStateChanged(STATE_CHOSE);
    }

    public void switchToVolumeView() {
        switchToChild(CONTENT_VOLUME);
        notifyStateChanged(STATE_VOLUME);

        // Snapshot taken before the bar can change the volume, so Cancel can undo values already
        // saved by onStopTrackingTouch.
        oldMusicVolume = currentLipp.musicVolume;

        refreshMusicVolume();
    }

    public void onClickRemove() {
        // With localMusic cleared, onTouch no longer computes trackStartTime on release.
        currentLipp.localMusic = null;
        switchToNoMusicView();
    }

    public void onClickChange() {
        LippApplication.track(getContext(), R.string.stat_event_music_change);
        LauncherActivity.goToMusic(getActivity(), RecordActivity.REQUEST_MUSIC);
    }

    private void notifyStateChanged(int state) {
        this.currentState = state;
        listener.onContentStateChange(ContentsHolder.TAB_MUSIC, currentState);
    }

    private void notifyAction(int action) {
        listener.onContentAction(ContentsHolder.TAB_MUSIC, currentState, action);
    }

    public int getCurrentState() {
        return currentState;
    }

    public void onLocalMusicSelect(LocalMusic localMusic) {
        // A null selection is ignored and leaves the current view as it is.
        if (localMusic != null) {
            waveformView.setSoundFile(localMusic.getLocalMusicFile().getPath(), currentLipp.getLippDuration(), false);
            switchToMusicView();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.record_music_choose:
                LauncherActivity.goToMusic(getActivity(), RecordActivity.REQUEST_MUSIC);
                break;

        }
    }

    public void onClickVolume() {
        switchToVolumeView();
    }

    public void onClickCancel() {
        currentLipp.musicVolume = oldMusicVolume;
        switchToMusicView();
        refreshMusicVolume();
    }

    public void onClickOk() {
        switchToMusicView();
    }

    public void onLippDurationChanged() {
        // Only an already loaded waveform is resized; the scroll returns to the start either way.
        if (waveformView.isInitialized())
            waveformView.updateVideoDuration(currentLipp.getLippDuration());
        scrollMusic.scrollTo(0, 0);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: //scroll start
                notifyAction(ACTION_SCROLL_START);
                musicHint.setVisibility(View.INVISIBLE);
                // Returning false lets the HorizontalScrollView still receive the touch and
                // scroll.
                return false;


            case MotionEvent.ACTION_UP: //scroll stop
            case MotionEvent.ACTION_CANCEL: //scroll cancel
                // Without music the case ends and the event falls through to the final return
                // false.
                if (currentLipp.localMusic != null) {
                    if (!hasScrolled) {
                        hasScrolled = true;
                        LippApplication.track(getContext(), R.string.stat_event_music_scroll);
                    }
                    long musicLength = LippUtils.Media.getMediaFileDuration(currentLipp.localMusic.getLocalMusicFile());
                    // The floor of 1 keeps the divisor positive even when the waveform is not
                    // wider than the viewport. Example: a 2000 px waveform in a 1000 px viewport
                    // gives scrollMax 1000; at scrollX 250 with a 60000 track and a 10000 Lipp,
                    // trackStartTime = 250 * 50000 / 1000 = 12500.
                    int scrollMax = Math.max(waveformView.getWidth() - scrollMusic.getWidth(), 1);
                    // map the scroll position onto the playable part of the track
                    currentLipp.trackStartTime = scrollMax > 0 ? (scrollMusic.getScrollX() * (musicLength - currentLipp.getLippDuration())) / scrollMax : 0;
                    notifyAction(ACTION_SCROLL_END);
                    waveformView.setOffsetXAndVisibleWidth(scrollMusic.getScrollX(), scrollMusic.getWidth());
                    // Returning true consumes the release here.
                    return true;
                }
        }

        return false;
    }

    public void setVideoProgress(int currentPosition) {
        if (waveformView != null)
            waveformView.setVideoPosition(currentPosition);
    }

    public void refreshViews() {
        if (currentLipp.hasMusic())
            onLocalMusicSelect(currentLipp.localMusic);
    }

    public void refreshMusicVolume() {
        // Scales musicVolume from the MUSIC_VOLUME_MAX scale to the bar's scale: half of
        // MUSIC_VOLUME_MAX lands at half of getMax(), and the cast truncates.
        musicVolumeBar.setProgress((int) (currentLipp.musicVolume * musicVolumeBar.getMax() / Lipp.MUSIC_VOLUME_MAX));
    }

    private void saveMusicVolume() {
        // Inverse of refreshMusicVolume; runs only when a drag ends, not on every progress change.
        currentLipp.musicVolume = musicVolumeBar.getProgress() * Lipp.MUSIC_VOLUME_MAX / musicVolumeBar.getMax();
        LippApplication.track(getContext(), R.string.stat_event_music_volume);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores fromUser, so programmatic updates from refreshMusicVolume also toggle the icon.
        musicVolumeIcon.setSelected(progress != 0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saved before the action is sent, so the listener sees the new volume.
        saveMusicVolume();
        notifyAction(ACTION_VOLUME_CHANGED);
    }
}

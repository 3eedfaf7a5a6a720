/*
 * Owns the five tab pages held in a ViewFlipper and routes work to the page it concerns. The
 * constructor builds one holder per page area and registers itself as each holder's listener. As a
 * result, every state change or action a page reports passes through onContentStateChange or
 * onContentAction here before going on to the listener given at construction. Button clicks from
 * outside are dispatched by the tab currently shown, and a click that means nothing on that tab is
 * dropped. switchToChild, getCurrentTab, getActivity and viewAnimator are inherited from
 * ViewAnimatorHolder.
 */
package com.ixvetro.lipp.activity.holder.record;

import android.widget.ViewFlipper;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.activity.RecordActivity;
import com.ixvetro.lipp.core.model.LocalMusic;

public class ContentsHolder extends ViewAnimatorHolder implements ContentsListener {
    private RecordContentHolder recordContentHolder;
    private MusicContentHolder musicContentHolder;
    private TextContentHolder textContentHolder;
    private StickersContentHolder stickersContentHolder;
    private SpeedContentHolder speedContentHolder;
    /**
     * Outer listener for page events. It may be null, in which case page events only update the
     * sibling holders here.
     */
    private ContentsListener contentsListener;

    /**
     * Tab ids run 0 to 4 in this order. They are passed to switchToChild and compared with
     * getCurrentTab, and ActionsHolder and InteractionsHolder switch on the same values, so every
     * one of these uses must keep agreeing with this numbering.
     */
    public static final int TAB_RECORD = 0;
    public static final int TAB_MUSIC = TAB_RECORD + 1;
    public static final int TAB_TEXT = TAB_MUSIC + 1;
    public static final int TAB_STICKERS = TAB_TEXT + 1;
    public static final int TAB_SPEED = TAB_STICKERS + 1;

    public ContentsHolder(ViewFlipper viewFlipper, ContentsListener listener) {
        super(viewFlipper, true);

        contentsListener = listener;

        // Each page area must exist inside the flipper. Passing this as the listener makes the
        // pages report to this class first.
        recordContentHolder = new RecordContentHolder(viewAnimator.findViewById(R.id.record_record_area), this);
        musicContentHolder = new MusicContentHolder(viewAnimator.findViewById(R.id.record_music_area), this);
        textContentHolder = new TextContentHolder(viewAnimator.findViewById(R.id.record_text_area), this);
        stickersContentHolder = new StickersContentHolder(viewAnimator.findViewById(R.id.record_stickers_area), this);
        speedContentHolder = new SpeedContentHolder(viewAnimator.findViewById(R.id.record_speed_area), this);
    }

    public boolean switchToRecordTab() {
        return switchToChild(TAB_RECORD);
    }

    public boolean switchToMusicTab(boolean goToMusic) {
        // The picker opens only on a user tap (goToMusic true), and then only when no music is
        // chosen yet or the music tab is already showing. This check runs before switchToChild, so
        // getCurrentTab still reports the tab shown before this call. Example: with music already
        // chosen, a first tap from the record tab only switches; a second tap while on the music
        // tab opens the picker.
        if (goToMusic && (musicContentHolder.getCurrentState() == MusicContentHolder.STATE_CHOOSING || getCurrentTab() == TAB_MUSIC)) {
            LauncherActivity.goToMusic(getActivity(), RecordActivity.REQUEST_MUSIC);
        }
        return switchToChild(TAB_MUSIC);
    }

    public boolean switchToTextTab() {
        return switchToChild(TAB_TEXT);
    }

    public boolean switchToStickersTab() {
        return switchToChild(TAB_STICKERS);
    }

    public boolean switchToSpeedTab() {
        return switchToChild(TAB_SPEED);
    }

    @Override
    public void onContentStateChange(int tab, int state) {
        // The outer listener is notified before the music page is updated below.
        if (contentsListener != null) {
            contentsListener.onContentStateChange(tab, state);
        }

        switch (tab) {
            case TAB_RECORD:
                switch (state) {
                    // Both the recorded state and the idle record state call onLippDurationChanged
                    // on the music page; other record states and other tabs do not.
                    case RecordContentHolder.STATE_RECORDED:
                    case RecordContentHolder.STATE_RECORD_IDLE:
                        musicContentHolder.onLippDurationChanged();
                        break;

                }
                break;

            case TAB_MUSIC:
                break;

            case TAB_TEXT:
                break;

            case TAB_STICKERS:
                break;

            case TAB_SPEED:
                break;

            default:
                break;
        }
    }

    @Override
    public void onContentAction(int tab, int state, int action) {
        if (contentsListener != null) {
            contentsListener.onContentAction(tab, state, action);
        }
    }

    /**
     * Remove acts on the record or the music page depending on the tab shown, and does nothing on
     * the other tabs.
     */
    public void onClickRemove() {
        switch (getCurrentTab()) {
            case TAB_RECORD:
                recordContentHolder.onClickRemove();
                break;

            case TAB_MUSIC:
                musicContentHolder.onClickRemove();
                break;

            case TAB_TEXT:
                break;

            case TAB_STICKERS:
                break;

            case TAB_SPEED:
                break;

            default:
                break;
        }
    }

    /**
     * Change only means something on the music tab.
     */
    public void onClickChange() {
        switch (getCurrentTab()) {
            case TAB_RECORD:
                break;

            case TAB_MUSIC:
                musicContentHolder.onClickChange();
                break;

            case TAB_TEXT:
                break;

            case TAB_STICKERS:
                break;

            case TAB_SPEED:
                break;

            default:
                break;
        }
    }

    /**
     * No-filter only reaches the record page, and only while the record tab is shown.
     */
    public void onClickNoFilter() {
        switch (getCurrentTab()) {
            case TAB_RECORD:
                recordContentHolder.onClickNoFilter();
                break;

            case TAB_MUSIC:
                break;

            case TAB_TEXT:
                break;

            case TAB_STICKERS:
                break;

            case TAB_SPEED:
                break;

            default:
                break;
        }
    }

    /**
     * Add-voice only reaches the record page, and only while the record tab is shown.
     */
    public void onClickAddVoice() {
        switch (getCurrentTab()) {
            case TAB_RECORD:
                recordContentHolder.onClickAddVoice();
                break;

            case TAB_MUSIC:
                break;

            case TAB_TEXT:
                break;

            case TAB_STICKERS:
                break;

            case TAB_SPEED:
                break;

            default:
                break;
        }
    }

    /**
     * Done only reaches the record page, and only while the record tab is shown.
     */
    public void onClickDone() {
        switch (getCurrentTab()) {
            case TAB_RECORD:
                recordContentHolder.onClickDone();
                break;

            case TAB_MUSIC:
                break;

            case TAB_TEXT:
                break;

            case TAB_STICKERS:
                break;

            case TAB_SPEED:
                break;

            default:
                break;
        }
    }

    /**
     * Volume only reaches the music page, and only while the music tab is shown.
     */
    public void onClickVolume() {
        switch (getCurrentTab()) {
            case TAB_RECORD:
                break;

            case TAB_MUSIC:
                musicContentHolder.onClickVolume();
                break;

            case TAB_TEXT:
                break;

            case TAB_STICKERS:
                break;

            case TAB_SPEED:
                break;

            default:
                break;
        }
    }

    /**
     * Cancel only reaches the music page, and only while the music tab is shown.
     */
    public void onClickCancel() {
        switch (getCurrentTab()) {
            case TAB_RECORD:
                break;

            case TAB_MUSIC:
                musicContentHolder.onClickCancel();
                break;

            case TAB_TEXT:
                break;

            case TAB_STICKERS:
                break;

            case TAB_SPEED:
                break;

            default:
                break;
        }
    }

    /**
     * OK only reaches the music page, and only while the music tab is shown.
     */
    public void onClickOk() {
        switch (getCurrentTab()) {
            case TAB_RECORD:
                break;

            case TAB_MUSIC:
                musicContentHolder.onClickOk();
                break;

            case TAB_TEXT:
                break;

            case TAB_STICKERS:
                break;

            case TAB_SPEED:
                break;

            default:
                break;
        }
    }

    /**
     * The three speed buttons skip the tab check and always go straight to the speed page.
     */
    public void onClickVideoOnly() {
        speedContentHolder.onClickVideoOnly();
    }

    public void onClickAudioOnly() {
        speedContentHolder.onClickAudioOnly();
    }

    public void onClickVideoAudio() {
        speedContentHolder.onClickVideoAudio();
    }

    /**
     * Reads the state from the holder of the tab shown, and falls back to 0 when getCurrentTab
     * matches none of the tab ids.
     */
    public int getCurrentTabState() {
        int state = 0;
        switch (getCurrentTab()) {
            case TAB_RECORD:
                state = recordContentHolder.getCurrentState();
                break;

            case TAB_MUSIC:
                state = musicContentHolder.getCurrentState();
                break;

            case TAB_TEXT:
                state = textContentHolder.getCurrentState();
                break;

            case TAB_STICKERS:
                state = stickersContentHolder.getCurrentState();
                break;

            case TAB_SPEED:
                state = speedContentHolder.getCurrentState();
                break;

            default:
                break;
        }

        return state;
    }

    /**
     * A music selection always goes to the music page, whatever tab is shown.
     */
    public void onLocalMusicSelect(LocalMusic localMusic) {
        musicContentHolder.onLocalMusicSelect(localMusic);
    }

    public void onTextChanged() {
        textContentHolder.onTextChanged();
    }

    /**
     * Progress goes to both the record and the music pages, regardless of which tab is shown.
     */
    public void setVideoProgress(int progress) {
        recordContentHolder.setVideoProgress(progress);
        musicContentHolder.setVideoProgress(progress);
    }

    /**
     * Only the record page is paused, and only while its tab is the one shown.
     */
    public void onPause() {
        switch (getCurrentTab()) {
            case TAB_RECORD:
                recordContentHolder.onPause();
                break;

            case TAB_MUSIC:
                break;

            case TAB_TEXT:
                break;

            case TAB_STICKERS:
                break;

            case TAB_SPEED:
                break;

            default:
                break;
        }
    }

    /**
     * All five pages are refreshed, not just the one shown.
     */
    public void refreshViews() {
        recordContentHolder.refreshViews();
        musicContentHolder.refreshViews();
        textContentHolder.refreshViews();
        stickersContentHolder.refreshViews();
        speedContentHolder.refreshViews();
    }
}

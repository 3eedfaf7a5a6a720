/*
 * Ties together the tab strip, the tab pages (ContentsHolder) and the action bar (ActionsHolder).
 * It is the click listener for the five tab views and for every action button. It is also the
 * ContentsListener of the pages, so a page event first redraws the action bar and the tab icons,
 * then goes on to the outer ContentsListener. Every tab switch follows the same order: mark
 * exactly one tab view selected, switch the page, then redraw the action bar from that page's
 * state. Tab clicks are also passed to the outer click listener and logged as a statistics event,
 * while action clicks only go to the pages.
 */
package com.ixvetro.lipp.activity.holder.record;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.LippAudioRecord;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LocalMusic;
import com.ixvetro.lipp.ui.CircleTransform;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.squareup.picasso.Picasso;

public class InteractionsHolder implements View.OnClickListener, ContentsListener {

    /**
     * Outer click listener; it receives tab clicks only, never action-button clicks.
     */
    private View.OnClickListener clickListener;
    private LinearLayout tabsLayout;
    private View tabRecord, tabMusic, tabText, tabStickers, tabSpeed;

    private ContentsHolder contentsHolder;
    private ActionsHolder actionsHolder;

    /**
     * Outer listener for page events; it may be null.
     */
    private ContentsListener contentsListener;

    public InteractionsHolder(ContentsListener contentsListener, View.OnClickListener clickListener, LinearLayout tabsLayout, ViewFlipper tabContentsLayout, LinearLayout actionsLayout) {
        this.contentsListener = contentsListener;
        this.clickListener = clickListener;
        this.tabsLayout = tabsLayout;

        contentsHolder = new ContentsHolder(tabContentsLayout, this);
        // Passing this makes the action buttons' clicks land in onClick below, alongside the tab
        // clicks.
        actionsHolder = new ActionsHolder(actionsLayout, this);

        tabRecord = this.tabsLayout.findViewById(R.id.record_tab_record);
        tabMusic = this.tabsLayout.findViewById(R.id.record_tab_music);
        tabText = this.tabsLayout.findViewById(R.id.record_tab_text);
        tabStickers = this.tabsLayout.findViewById(R.id.record_tab_stickers);
        tabSpeed = this.tabsLayout.findViewById(R.id.record_tab_speed);

        tabRecord.setOnClickListener(this);
        tabMusic.setOnClickListener(this);
        tabText.setOnClickListener(this);
        tabStickers.setOnClickListener(this);
        tabSpeed.setOnClickListener(this);

        // When no audio configuration has been found, the record tab is hidden. Hiding it also
        // selects the first remaining visible tab.
        if (LippAudioRecord.hasFoundConfig()) {
            switchToRecordTab();
        } else {
            setRecordTabVisibility(false);
        }

        // The speed tab is shown only on Android M or newer. This call also ends in
        // switchToFirstVisibleTab, so after construction the selected tab is the one
        // getFirstVisibleTabView picks, even if the record tab was just selected above.
        setSpeedTabVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    private void switchToRecordTab() {
        // Switching the page before calling getCurrentTabState matters, because that method reads
        // the state of whatever tab getCurrentTab reports. Reversing the two steps would pair this
        // tab id with the previous tab's state.
        tabRecord.setSelected(true);
        tabMusic.setSelected(false);
        tabText.setSelected(false);
        tabStickers.setSelected(false);
        tabSpeed.setSelected(false);

        contentsHolder.switchToRecordTab();
        actionsHolder.showActions(ContentsHolder.TAB_RECORD, contentsHolder.getCurrentTabState());
    }

    private void switchToMusicTab(boolean goToMusic) {
        tabRecord.setSelected(false);
        tabMusic.setSelected(true);
        tabText.setSelected(false);
        tabStickers.setSelected(false);
        tabSpeed.setSelected(false);

        // goToMusic is true only for a user tap on the tab. The automatic switch in
        // switchToFirstVisibleTab passes false, so the music picker does not open.
        contentsHolder.switchToMusicTab(goToMusic);
        actionsHolder.showActions(ContentsHolder.TAB_MUSIC, contentsHolder.getCurrentTabState());
    }

    private void switchToTextTab() {
        tabRecord.setSelected(false);
        tabMusic.setSelected(false);
        tabText.setSelected(true);
        tabStickers.setSelected(false);
        tabSpeed.setSelected(false);

        contentsHolder.switchToTextTab();
        actionsHolder.showActions(ContentsHolder.TAB_TEXT, contentsHolder.getCurrentTabState());
    }

    private void switchToStickersTab() {
        tabRecord.setSelected(false);
        tabMusic.setSelected(false);
        tabText.setSelected(false);
        tabStickers.setSelected(true);
        tabSpeed.setSelected(false);

        contentsHolder.switchToStickersTab();
        actionsHolder.showActions(ContentsHolder.TAB_STICKERS, contentsHolder.getCurrentTabState());
    }

    private void switchToSpeedTab() {
        tabRecord.setSelected(false);
        tabMusic.setSelected(false);
        tabText.setSelected(false);
        tabStickers.setSelected(false);
        tabSpeed.setSelected(true);

        contentsHolder.switchToSpeedTab();
        actionsHolder.showActions(ContentsHolder.TAB_SPEED, contentsHolder.getCurrentTabState());
    }

    /**
     * The weight sum is set to the number of visible children in the whole strip, so any visible
     * child other than the five tabs is counted too. Example: with all five tabs visible, hiding
     * the record tab gives a weight sum of 4.
     */
    public void setRecordTabVisibility(boolean visible) {
        tabRecord.setVisibility(visible ? View.VISIBLE : View.GONE);

        int visibleCounting = 0;
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            if (tabsLayout.getChildAt(i).getVisibility() == View.VISIBLE) {
                visibleCounting++;
            }
        }
        tabsLayout.setWeightSum(visibleCounting);

        // This always resets the selection to the first visible tab, even if the selected tab
        // stayed visible.
        switchToFirstVisibleTab();
    }

    public void setSpeedTabVisibility(boolean visible) {
        // Same recount and reselection as setRecordTabVisibility, applied to the speed tab.
        tabSpeed.setVisibility(visible ? View.VISIBLE : View.GONE);

        int visibleCounting = 0;
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            if (tabsLayout.getChildAt(i).getVisibility() == View.VISIBLE) {
                visibleCounting++;
            }
        }
        tabsLayout.setWeightSum(visibleCounting);

        switchToFirstVisibleTab();
    }

    // Walks the tabs in order and stops at the first visible one
    private View getFirstVisibleTabView() {
        // If every tab is hidden, the chain ends on tabSpeed, which is returned even though it is
        // not visible.
        View view = tabRecord;
        if (tabRecord.getVisibility() != View.VISIBLE) {
            view = tabMusic;
        }
        if (view == tabMusic && tabMusic.getVisibility() != View.VISIBLE) {
            view = tabText;
        }
        if (view == tabText && tabText.getVisibility() != View.VISIBLE) {
            view = tabStickers;
        }
        if (view == tabStickers && tabStickers.getVisibility() != View.VISIBLE) {
            view = tabSpeed;
        }

        return view;
    }

    private void switchToFirstVisibleTab() {
        // The picked view is matched to its tab by view id.
        int visibleTab = getFirstVisibleTabView().getId();
        if (tabRecord.getId() == visibleTab) {
            switchToRecordTab();
        } else if (tabMusic.getId() == visibleTab) {
            switchToMusicTab(false);
        } else if (tabText.getId() == visibleTab) {
            switchToTextTab();
        } else if (tabStickers.getId() == visibleTab) {
            switchToStickersTab();
        } else if (tabSpeed.getId() == visibleTab) {
            switchToSpeedTab();
        }
    }

    @Override
    public void onClick(View view) {
        // This stays -1 for action buttons, so only tab clicks reach the tracking call at the end.
        int tabStringId = -1;
        switch (view.getId()) {
            case R.id.record_tab_record:
                tabStringId = R.string.stat_param_voice;
                switchToRecordTab();
                // The outer listener sees the tab click only after the tab has been switched.
                clickListener.onClick(view);
                break;

            case R.id.record_tab_music:
                tabStringId = R.string.stat_param_music;
                switchToMusicTab(true);
                clickListener.onClick(view);
                break;

            case R.id.record_tab_text:
                tabStringId = R.string.stat_param_text;
                switchToTextTab();
                clickListener.onClick(view);
                break;

            case R.id.record_tab_stickers:
                tabStringId = R.string.stat_param_stickers;
                switchToStickersTab();
                clickListener.onClick(view);
                break;

            case R.id.record_tab_speed:
                tabStringId = R.string.stat_param_speed;
                switchToSpeedTab();
                clickListener.onClick(view);
                break;

            case R.id.record_button_remove:
                // On the music tab, the tab icon is reset to the default music image before the
                // page handles the removal.
                if (tabMusic.isSelected()) {
                    updateMusicTab(null);
                }
                contentsHolder.onClickRemove();
                break;

            case R.id.record_button_nofilter:
                contentsHolder.onClickNoFilter();
                break;

            case R.id.record_button_volume:
                contentsHolder.onClickVolume();
                break;

            case R.id.record_button_change:
                contentsHolder.onClickChange();
                break;

            case R.id.record_button_add_voice:
                contentsHolder.onClickAddVoice();
                break;

            case R.id.record_button_done:
                contentsHolder.onClickDone();
                break;

            case R.id.record_button_cancel:
                contentsHolder.onClickCancel();
                break;

            case R.id.record_button_ok:
                contentsHolder.onClickOk();
                break;

            case R.id.record_button_video_only:
                contentsHolder.onClickVideoOnly();
                break;

            case R.id.record_button_audio_only:
                contentsHolder.onClickAudioOnly();
                break;

            case R.id.record_button_video_audio:
                contentsHolder.onClickVideoAudio();
                break;
        }

        // Logs which tab was tapped, using the statistics string id picked in the switch above.
        if (tabStringId > -1) {
            LippApplication.track(getActivity(),
                    R.string.stat_event_record_tab,
                    new StatPropertiesHelper(getActivity()).recordTab(tabStringId).build());
        }
    }

    private Activity getActivity() {
        // The cast requires tabsLayout to have an Activity as its context; otherwise it throws
        // ClassCastException.
        return (Activity) tabsLayout.getContext();
    }

    @Override
    public void onContentStateChange(int tab, int state) {
        // The action bar is redrawn from the tab and state the page reports, not re-read from the
        // tab currently shown.
        actionsHolder.showActions(tab, state);

        switch (tab) {
            case ContentsHolder.TAB_RECORD:
                updateRecordTab(state);
                break;

            case ContentsHolder.TAB_MUSIC:
                break;

            case ContentsHolder.TAB_TEXT:
                break;

            case ContentsHolder.TAB_STICKERS:
                break;

            case ContentsHolder.TAB_SPEED:
                break;

            default:
                break;
        }

        // The outer listener is notified last, after the action bar and the tab icon are up to
        // date.
        if (contentsListener != null) {
            contentsListener.onContentStateChange(tab, state);
        }
    }

    @Override
    public void onContentAction(int tab, int state, int action) {
        // Same order as onContentStateChange: action bar first, then the tab icon, then the outer
        // listener.
        actionsHolder.showActions(tab, state);

        switch (tab) {
            case ContentsHolder.TAB_RECORD:
                break;

            case ContentsHolder.TAB_MUSIC:
                break;

            case ContentsHolder.TAB_TEXT:
                updateTextTab();
                break;

            case ContentsHolder.TAB_STICKERS:
                break;

            case ContentsHolder.TAB_SPEED:
                break;

            default:
                break;
        }

        if (contentsListener != null) {
            contentsListener.onContentAction(tab, state, action);
        }
    }

    /**
     * The page is updated first, then the tab icon shows the chosen music's album cover.
     */
    public void onLocalMusicSelect(LocalMusic localMusic) {
        contentsHolder.onLocalMusicSelect(localMusic);
        updateMusicTab(localMusic);
    }

    private void updateRecordTab(int recordTabState) {
        // Icons change only when a tab view is an ImageView; otherwise these update methods do
        // nothing.
        if (tabRecord instanceof ImageView) {
            ImageView imageRecord = (ImageView) tabRecord;
            // Only STATE_RECORD_IDLE shows the plain record icon; every other record state shows
            // the recorded icon.
            imageRecord.setImageResource(recordTabState == RecordContentHolder.STATE_RECORD_IDLE ? R.drawable.ic_record : R.drawable.ic_recorded);
        }
    }

    public void updateMusicTab(LocalMusic localMusic) {
        if (tabMusic instanceof ImageView) {
            // The cover image is used only for non-null music with a non-empty album cover path;
            // otherwise the tab goes back to the default icon and padding.
            if (localMusic != null && !TextUtils.isEmpty(localMusic.getAlbumCover(getActivity().getContentResolver()))) {
                ImageView imageMusic = (ImageView) tabMusic;
                int tabHeight = tabMusic.getHeight();
                // The cover takes 75% of the tab height, and the remainder is split into top and
                // bottom padding. Example: a height of 100 gives coverSize 75 and padding 12 on
                // each side (25 / 2 in integer division).
                int coverSize = (int) (tabHeight * 0.75F);
                imageMusic.setPadding(0,
                        (tabHeight - coverSize) / 2,
                        0,
                        (tabHeight - coverSize) / 2);

                // The cover path is loaded as a file URI, with ic_music shown as the placeholder.
                // The image is resized to a coverSize square, center-cropped and passed through
                // CircleTransform with border width 2 in the pink_lipp colour.
                Picasso.with(getActivity()).load("file:" + localMusic.getAlbumCover(getActivity().getContentResolver()))
                        .placeholder(R.drawable.ic_music).centerCrop()
                        .resize(coverSize, coverSize)
                        .transform(new CircleTransform(getActivity())
                                .borderWidth(2).borderColor(ContextCompat.getColor(getActivity(), R.color.pink_lipp)))
                        .centerCrop()
                        .into(imageMusic);
            } else {
                ImageView imageMusic = (ImageView) tabMusic;
                imageMusic.setImageResource(R.drawable.ic_music);
                // The default icon uses fixed padding of 16dp at top and bottom, converted to
                // pixels for this device.
                int dip16 = LippUtils.Device.dip2Px(getActivity(), 16.0F);
                imageMusic.setPadding(0, dip16, 0, dip16);
            }
        }
    }

    private void updateTextTab() {
        if (tabText instanceof ImageView) {
            ImageView imageText = (ImageView) tabText;
            // The icon depends on whether the application's current lipp has text, which is read
            // from LippApplication rather than from the text page.
            imageText.setImageResource(LippApplication.getInstance(getActivity()).getCurrentLipp().hasText() ?
                    R.drawable.ic_texted : R.drawable.ic_text);
        }
    }

    private void updateStickersTab() {
    }

    private void updateSpeedTab() {
    }

    /**
     * The state of the tab shown comes from ContentsHolder, which returns 0 for an unknown tab.
     */
    public int getCurrentTabState() {
        return contentsHolder.getCurrentTabState();
    }

    public int getCurrentTab() {
        return contentsHolder.getCurrentTab();
    }

    public void onTextChanged() {
        // The page is updated and the tab icon refreshed on every text change.
        contentsHolder.onTextChanged();
        updateTextTab();
    }

    public void setVideoProgress(int progress) {
        // ContentsHolder passes the progress to both the record and the music pages.
        contentsHolder.setVideoProgress(progress);
    }

    public void onPause() {
        // Only the record page reacts to the pause, and only while its tab is shown.
        contentsHolder.onPause();
    }

    public void refreshViews() {
        // All five pages are refreshed; the tab icons are not.
        contentsHolder.refreshViews();
    }
}

/*
 * Drives a bar of action buttons. The constructor looks up eleven buttons inside one LinearLayout
 * and gives them all the caller's click listener, so clicks are not handled here; the shared
 * listener tells the buttons apart by view id. Each showActions call starts with every button
 * hidden and the bar visible. It then turns on only the buttons that fit the given tab and that
 * tab's state, so the result depends only on the (tab, state) pair passed in and never on the
 * previous call.
 */
package com.ixvetro.lipp.activity.holder.record;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvetro.lipp.R;

public class ActionsHolder {

    /**
     * Container of every button; showActions resets its visibility and weight sum on each call.
     */
    private LinearLayout linearLayout;
    private View removeButton, noFilterButton, changeButton, addVoiceButton, doneButton, balanceButton, cancelButton, okButton, videoOnly, audioOnly, videoAudio;

    /**
     * Each button id must exist inside linearLayout, because findViewById returns null for a
     * missing id and the setOnClickListener calls below would then throw NullPointerException.
     */
    public ActionsHolder(LinearLayout linearLayout, View.OnClickListener clickListener) {
        this.linearLayout = linearLayout;

        removeButton = this.linearLayout.findViewById(R.id.record_button_remove);
        noFilterButton = this.linearLayout.findViewById(R.id.record_button_nofilter);
        changeButton = this.linearLayout.findViewById(R.id.record_button_change);
        addVoiceButton = this.linearLayout.findViewById(R.id.record_button_add_voice);
        doneButton = this.linearLayout.findViewById(R.id.record_button_done);
        balanceButton = this.linearLayout.findViewById(R.id.record_button_volume);

        cancelButton = this.linearLayout.findViewById(R.id.record_button_cancel);
        okButton = this.linearLayout.findViewById(R.id.record_button_ok);

        videoOnly = this.linearLayout.findViewById(R.id.record_button_video_only);
        audioOnly = this.linearLayout.findViewById(R.id.record_button_audio_only);
        videoAudio = this.linearLayout.findViewById(R.id.record_button_video_audio);

        removeButton.setOnClickListener(clickListener);
        noFilterButton.setOnClickListener(clickListener);
        changeButton.setOnClickListener(clickListener);
        addVoiceButton.setOnClickListener(clickListener);
        doneButton.setOnClickListener(clickListener);
        balanceButton.setOnClickListener(clickListener);

        cancelButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);

        videoOnly.setOnClickListener(clickListener);
        audioOnly.setOnClickListener(clickListener);
        videoAudio.setOnClickListener(clickListener);
    }

    private void hideActions() {
        removeButton.setVisibility(View.GONE);
        noFilterButton.setVisibility(View.GONE);
        changeButton.setVisibility(View.GONE);
        addVoiceButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        balanceButton.setVisibility(View.GONE);

        cancelButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);

        videoOnly.setVisibility(View.GONE);
        audioOnly.setVisibility(View.GONE);
        videoAudio.setVisibility(View.GONE);
    }

    public void showActions(int tab, int state) {
        // Hiding everything first lets each case below list only the buttons to turn on. Without
        // it, a button shown for an earlier tab or state would stay on screen.
        hideActions();

        linearLayout.setVisibility(View.VISIBLE);
        // A weight sum of 2 fits the cases that show two buttons; the cases that show three
        // buttons raise it to 3, so the weight sum matches the number of buttons made visible.
        linearLayout.setWeightSum(2);
        // Tab values are the ContentsHolder.TAB_* constants, and state values are the STATE_*
        // constants of the matching content holder.
        switch (tab) {
            case ContentsHolder.TAB_RECORD:
                switch (state) {
                    case RecordContentHolder.STATE_RECORDED:
                        removeButton.setVisibility(View.VISIBLE);
                        addVoiceButton.setVisibility(View.VISIBLE);
                        break;

                    case RecordContentHolder.STATE_FILTER_IDLE:
                    case RecordContentHolder.STATE_FILTERING:
                    case RecordContentHolder.STATE_FILTERED:
                        noFilterButton.setVisibility(View.VISIBLE);
                        doneButton.setVisibility(View.VISIBLE);
                        break;

                    // Any record state other than the four listed above hides the whole bar.
                    default:
                        linearLayout.setVisibility(View.GONE);
                        break;
                }
                break;

            case ContentsHolder.TAB_MUSIC:
                switch (state) {
                    case MusicContentHolder.STATE_CHOOSING:
                        linearLayout.setVisibility(View.GONE);
                        break;
                    case MusicContentHolder.STATE_CHOSE:
                        // Three buttons are shown in this case, so the weight sum is raised to 3.
                        linearLayout.setWeightSum(3);
                        removeButton.setVisibility(View.VISIBLE);
                        changeButton.setVisibility(View.VISIBLE);
                        balanceButton.setVisibility(View.VISIBLE);
                        break;
                    case MusicContentHolder.STATE_VOLUME:
                        cancelButton.setVisibility(View.VISIBLE);
                        okButton.setVisibility(View.VISIBLE);
                        break;
                    // An unlisted music state leaves the bar visible but with no button shown.
                    default:
                        break;
                }
                break;

            case ContentsHolder.TAB_TEXT:
                // The text tab never shows this bar, whatever its state.
                linearLayout.setVisibility(View.GONE);
                break;

            case ContentsHolder.TAB_SPEED:
                // The speed tab shows its three options whatever the state argument is.
                linearLayout.setWeightSum(3);
                videoOnly.setVisibility(View.VISIBLE);
                audioOnly.setVisibility(View.VISIBLE);
                videoAudio.setVisibility(View.VISIBLE);
                break;

            // Any other tab, including TAB_STICKERS, leaves the bar visible but empty.
            default:
                break;
        }
    }

    private Context getContext() {
        return linearLayout.getContext();
    }

    private Activity getActivity() {
        return (Activity) getContext();
    }
}

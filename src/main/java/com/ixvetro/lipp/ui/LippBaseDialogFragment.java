/*
 * Builds a non-cancelable dialog whose title, message, image, up to three buttons, skip control
 * and custom action layout appear only when configured. The Builder gathers options, and build
 * passes them to newInstance, which stores everything except the listener in the fragment
 * arguments. onCreateView reads those arguments back to fill and reveal parts of the layout.
 * Clicks go to onClick, which reports one of the three button ids to the listener. The fragment
 * never dismisses itself, so the listener must do it. The listener lives only in a field, so
 * onCreate falls back to the activity and onDismiss clears it.
 */
package com.ixvetro.lipp.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvetro.lipp.R;
import com.squareup.picasso.Picasso;

public class LippBaseDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * These constants equal the ids passed to onClickButton, so listeners can compare the reported
     * id against them.
     */
    public static final int BUTTON_POSITIVE = R.id.dialog_bt_positive;
    public static final int BUTTON_NEUTRAL = R.id.dialog_bt_neutral;
    public static final int BUTTON_NEGATIVE = R.id.dialog_bt_negative;

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_BT_POS = "btPositive";
    private static final String ARG_BT_NEU = "btNeutral";
    private static final String ARG_BT_NEG = "btNegative";
    private static final String ARG_SKIP = "skip";
    private static final String ARG_IMG = "image";
    private static final String ARG_CUSTOM_ACTION_VIEW = "customActionView";

    /**
     * Defaults are skip shown, no image and no custom view (-1). Any text left unset stays null
     * and hides its part.
     */
    public static class Builder {

        private String title, message, buttonPositive, buttonNegative, buttonNeutral;
        private boolean skipEnabled = true;
        private int imageResId = -1;
        private int customActionViewId = -1;
        private LippBaseDialogFragmentListener listener;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setButtonPositive(String buttonPositive) {
            this.buttonPositive = buttonPositive;
            return this;
        }

        public Builder setButtonNegative(String buttonNegative) {
            this.buttonNegative = buttonNegative;
            return this;
        }

        public Builder setButtonNeutral(String buttonNeutral) {
            this.buttonNeutral = buttonNeutral;
            return this;
        }

        public Builder setSkipEnabled(boolean skip) {
            this.skipEnabled = skip;
            return this;
        }

        public Builder setImage(int imageId) {
            this.imageResId = imageId;
            return this;
        }

        public Builder setCustomActionView(int customActionViewId) {
            this.customActionViewId = customActionViewId;
            return this;
        }

        public Builder setLippBaseDialogFragmentListener(LippBaseDialogFragmentListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call creates a fresh fragment from the current field values, so one builder can
         * produce several dialogs.
         */
        public LippBaseDialogFragment build() {
            return LippBaseDialogFragment.newInstance(title, message, buttonPositive, buttonNegative, buttonNeutral, skipEnabled, imageResId, customActionViewId, listener);
        }

    }

    public interface LippBaseDialogFragmentListener {
        void onCustomActionViewCreated(LippBaseDialogFragment dialog, View v);
        void onClickButton(LippBaseDialogFragment dialog, int id);
    }

    private LippBaseDialogFragmentListener listener;

    /**
     * The listener is set as a plain field rather than stored in the Bundle, so it is lost when
     * the system recreates the fragment from its arguments.
     */
    private static LippBaseDialogFragment newInstance(String title, String message, String buttonPositive, String buttonNegative, String buttonNeutral, boolean skipEnabled, int imageResId, int customActionViewId, LippBaseDialogFragmentListener listener) {
        Bundle args = new Bundle();
        LippBaseDialogFragment fragment = new LippBaseDialogFragment();

        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_BT_POS, buttonPositive);
        args.putString(ARG_BT_NEG, buttonNegative);
        args.putString(ARG_BT_NEU, buttonNeutral);
        args.putBoolean(ARG_SKIP, skipEnabled);
        args.putInt(ARG_IMG, imageResId);
        args.putInt(ARG_CUSTOM_ACTION_VIEW, customActionViewId);
        fragment.setArguments(args);

        fragment.listener = listener;

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recreated with its activity, the dialog answers the activity when it listens
        if (listener == null && getActivity() instanceof LippBaseDialogFragmentListener) {
            listener = (LippBaseDialogFragmentListener) getActivity();
        }

        // Back presses and outside touches do not close the dialog; it closes only when code
        // dismisses it.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        View view = inflater.inflate(R.layout.fragment_lipp_dialog,container, false);

        String title = args.getString(ARG_TITLE);
        // TextUtils.isEmpty treats null and "" alike, so a title left unset in the Builder keeps
        // the title view hidden.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
            view.findViewById(R.id.dialog_title).setVisibility(View.VISIBLE);
        }

        String message = args.getString(ARG_MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            ((TextView) view.findViewById(R.id.dialog_message)).setText(message);
            view.findViewById(R.id.dialog_message).setVisibility(View.VISIBLE);
        }

        Button bPos = view.findViewById(R.id.dialog_bt_positive);
        String btPositive = args.getString(ARG_BT_POS);
        if (!TextUtils.isEmpty(btPositive)) {
            bPos.setOnClickListener(this);
            bPos.setText(btPositive);
            bPos.setVisibility(View.VISIBLE);
            // Whichever button has text reveals the shared button bar; with no button text at all,
            // the bar stays hidden.
            view.findViewById(R.id.dialog_buttons).setVisibility(View.VISIBLE);
        }

        Button bNeg = view.findViewById(R.id.dialog_bt_negative);
        String btNegative = args.getString(ARG_BT_NEG);
        if (!TextUtils.isEmpty(btNegative)) {
            bNeg.setOnClickListener(this);
            bNeg.setText(btNegative);
            bNeg.setVisibility(View.VISIBLE);
            view.findViewById(R.id.dialog_buttons).setVisibility(View.VISIBLE);
        }

        Button bNeu = view.findViewById(R.id.dialog_bt_neutral);
        String btNeutral = args.getString(ARG_BT_NEU);
        if (!TextUtils.isEmpty(btNeutral)) {
            bNeu.setOnClickListener(this);
            bNeu.setText(btNeutral);
            bNeu.setVisibility(View.VISIBLE);
            view.findViewById(R.id.dialog_buttons).setVisibility(View.VISIBLE);
        }

        // newInstance always stores this flag, and the Builder defaults it to true, so the skip
        // control shows unless setSkipEnabled(false) was called.
        boolean skipEnabled = args.getBoolean(ARG_SKIP);
        if (skipEnabled) {
            view.findViewById(R.id.dialog_skip).setOnClickListener(this);
            view.findViewById(R.id.dialog_skip).setVisibility(View.VISIBLE);
        }

        // -1 marks "no image"; Picasso loads any non-negative value as a drawable resource id into
        // the image view.
        int imageResId = args.getInt(ARG_IMG, -1);
        if (imageResId >= 0) {
            ImageView image = view.findViewById(R.id.dialog_image);
            Picasso.with(getActivity()).load(args.getInt(ARG_IMG)).into(image);
            view.findViewById(R.id.dialog_image).setVisibility(View.VISIBLE);
        }

        int customActionViewId = args.getInt(ARG_CUSTOM_ACTION_VIEW, -1);
        if (customActionViewId >= 0) {
            RelativeLayout customActionViewContainer = view.findViewById(R.id.dialog_custom_action_view);
            customActionViewContainer.setVisibility(View.VISIBLE);
            // With attachToRoot true, LayoutInflater returns the root it attached to, so
            // customActionView is the container holding the inflated layout, not that layout's own
            // root.
            View customActionView = inflater.inflate(args.getInt(ARG_CUSTOM_ACTION_VIEW), customActionViewContainer, true);

            // The listener gets this view during onCreateView, before the dialog is shown, so it
            // can find and wire controls inside the custom layout.
            if (listener != null) listener.onCustomActionViewCreated(this, customActionView);

        }

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_bt_negative:
                if (listener != null) listener.onClickButton(this, R.id.dialog_bt_negative);
                break;
            // Skip and the neutral button report the same id, so a listener cannot tell them
            // apart.
            case R.id.dialog_skip:
            case R.id.dialog_bt_neutral:
                if (listener != null) listener.onClickButton(this, R.id.dialog_bt_neutral);
                break;
            case R.id.dialog_bt_positive:
                if (listener != null) listener.onClickButton(this, R.id.dialog_bt_positive);
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the field drops the reference to the caller once the dialog closes, so no later
        // click reaches it.
        listener = null;
        super.onDismiss(dialog);
    }
}

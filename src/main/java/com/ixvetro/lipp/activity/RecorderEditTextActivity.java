/*
 * Lets the user edit the top and bottom captions of the application's current Lipp over its
 * thumbnail, with a live preview of each caption as it is typed. onCreate loads the saved captions
 * into two inputs that upper-case their text, shows one input at a time and focuses the one named
 * by the intent extra. Keyboard focus decides which caption is being edited: afterTextChanged
 * copies the text into the preview of the focused input. The buttons, the keyboard's next and done
 * actions and the back key move focus or close the screen. The captions are written back to the
 * shared Lipp only in finish.
 */
package com.ixvetro.lipp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.Lipp;
import com.lb.auto_fit_textview.AutoResizeTextView;
import com.squareup.picasso.Picasso;

public class RecorderEditTextActivity extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnKeyListener, EditText.OnEditorActionListener {

    public static final String TRANSITION_THUMBNAIL = "transition:thumbnail";
    /**
     * Intent extra read in onCreate; expected to hold TEXT_TOP or TEXT_BOTTOM, and any other value
     * falls back to TEXT_TOP.
     */
    public static final String ARG_TEXT_POSITION = "textPosition";

    /**
     * TEXT_TOP and TEXT_BOTTOM reuse view ids as selection codes; TEXT_NONE is returned by
     * getSelectedInput when neither input has focus.
     */
    public static final int TEXT_NONE = -1;
    public static final int TEXT_TOP = R.id.record_top_text;
    public static final int TEXT_BOTTOM = R.id.record_bottom_text;

    /**
     * The application's current Lipp; finish overwrites its textTop and textBottom with the
     * inputs' contents.
     */
    private Lipp currentLipp;

    private ImageView thumbnail;
    private AutoResizeTextView textTop;
    private AutoResizeTextView textBottom;
    private EditText inputTop;
    private EditText inputBottom;

    private Button buttonTop;
    private Button buttonBottom;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recorder_edit_text);

        currentLipp = LippApplication.getInstance(this).getCurrentLipp();

        thumbnail = findViewById(R.id.recorder_edit_text_thumbnail);
        if (currentLipp.lippable.hasThumbnail()) {
            Picasso.with(this)
                    .load(currentLipp.lippable.getThumbnail())
                    .into(thumbnail);
        }
        // Gives the thumbnail the shared-element name TRANSITION_THUMBNAIL so it can take part in
        // an activity transition.
        ViewCompat.setTransitionName(thumbnail, TRANSITION_THUMBNAIL);

        textTop = findViewById(R.id.holder_lipp_video_text_text_top);
        textBottom = findViewById(R.id.holder_lipp_video_text_text_bottom);

        inputTop = findViewById(R.id.recorder_edit_text_input_top);
        inputTop.setOnEditorActionListener(this);
        // The top input holds focus while both inputs are filled; the intent-driven selection
        // below may move focus afterwards.
        inputTop.requestFocus();
        inputTop.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        if (!TextUtils.isEmpty(currentLipp.textTop)) {
            inputTop.setText(currentLipp.textTop);
            // Places the caret after the restored caption so typing appends to it.
            inputTop.setSelection(currentLipp.textTop.length());
            textTop.setText(currentLipp.textTop);
        }
        // The listener is attached only after the saved text is set, so restoring a caption does
        // not trigger a preview update.
        inputTop.addTextChangedListener(this);

        inputBottom = findViewById(R.id.recorder_edit_text_input_bottom);
        inputBottom.setOnEditorActionListener(this);
        inputBottom.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        if (!TextUtils.isEmpty(currentLipp.textBottom)) {
            inputBottom.setText(currentLipp.textBottom);
            inputBottom.setSelection(currentLipp.textBottom.length());
            textBottom.setText(currentLipp.textBottom);
        }
        // Attaching this listener before setText would copy the restored bottom caption into
        // textTop, because the top input still has focus at that point.
        inputBottom.addTextChangedListener(this);

        inputTop.setOnKeyListener(this);
        inputBottom.setOnKeyListener(this);

        buttonTop = findViewById(R.id.recorder_edit_text_bt_top);
        buttonTop.setOnClickListener(this);
        buttonBottom = findViewById(R.id.recorder_edit_text_bt_bottom);
        buttonBottom.setOnClickListener(this);

        int textPosition = getIntent().getIntExtra(ARG_TEXT_POSITION, TEXT_TOP);
        switch (textPosition) {
            case TEXT_BOTTOM:
                setSelectedInput(TEXT_BOTTOM);
                break;
            case TEXT_TOP:
            default:
                setSelectedInput(TEXT_TOP);
                break;
        }

        // The result is set up front, so every later close reports RESULT_OK.
        setResult(Activity.RESULT_OK);

        LippApplication.track(this, R.string.stat_event_text_show);
    }

    @Override
    public void finish() {
        // Upper-cases again on save in addition to the AllCaps filter; both captions are saved,
        // including ones that were left empty.
        currentLipp.textTop = inputTop.getText().toString().toUpperCase();
        currentLipp.textBottom = inputBottom.getText().toString().toUpperCase();

        super.finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The Editable gives no hint of which input it belongs to, so focus picks the preview;
        // with TEXT_NONE the change is not mirrored.
        if (getSelectedInput() == TEXT_TOP) {
            textTop.setText(s.toString());
        } else if (getSelectedInput() == TEXT_BOTTOM) {
            textBottom.setText(s.toString());
        }
    }

    private int getSelectedInput() {
        if (inputTop.hasFocus()) {
            return TEXT_TOP;
        } else if (inputBottom.hasFocus()) {
            return TEXT_BOTTOM;
        } else {
            return TEXT_NONE;
        }
    }

    /**
     * Focuses and shows the chosen input and hides the other with INVISIBLE, so the hidden input
     * keeps its space in the layout; the matching button is marked selected. Any other code,
     * TEXT_NONE included, changes nothing.
     */
    public void setSelectedInput(int type) {
        switch (type) {
            case TEXT_TOP:
                inputTop.requestFocus();
                inputTop.setVisibility(View.VISIBLE);
                inputBottom.setVisibility(View.INVISIBLE);

                buttonTop.setSelected(true);
                buttonBottom.setSelected(false);
                break;
            case TEXT_BOTTOM:
                inputBottom.requestFocus();
                inputBottom.setVisibility(View.VISIBLE);
                inputTop.setVisibility(View.INVISIBLE);

                buttonBottom.setSelected(true);
                buttonTop.setSelected(false);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Next on the top input moves to the bottom one, and Done on the bottom input closes the
        // screen; other actions return false and get the default handling.
        if (v.getId() == R.id.recorder_edit_text_input_top && actionId == EditorInfo.IME_ACTION_NEXT) {
            setSelectedInput(TEXT_BOTTOM);
            return true;
        } else if (v.getId() == R.id.recorder_edit_text_input_bottom && actionId == EditorInfo.IME_ACTION_DONE) {
            supportFinishAfterTransition();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recorder_edit_text_bt_top:
                // Skips the switch when the matching input already has focus.
                if (getSelectedInput() != TEXT_TOP) {
                    setSelectedInput(TEXT_TOP);
                }
                break;
            case R.id.recorder_edit_text_bt_bottom:
                if (getSelectedInput() != TEXT_BOTTOM) {
                    setSelectedInput(TEXT_BOTTOM);
                }
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // A back key pressed while either input has focus closes the screen through the
        // transition, and returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            supportFinishAfterTransition();
            return true;
        }
        return false;
    }
}

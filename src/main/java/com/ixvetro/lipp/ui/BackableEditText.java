package com.ixvetro.lipp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackableEditText extends EditText {
    public BackableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BackableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackableEditText(Context context) {
        super(context);
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Return true if you have consumed the event, false if you haven't.
        // The back key is dispatched to this view before the IME handles it.
        boolean consumed = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            dispatchKeyEvent(event);
        } else {
            consumed = super.onKeyPreIme(keyCode, event);
        }

        return consumed;
    }

}

/*
 * Shows a one-time animated tap hint and remembers, per source, that the user dismissed it.
 * startFirstUse reveals the hint view, registers this holder as its click listener and starts the
 * animated drawable, unless it already ran in this instance or the stored flag is set. A click on
 * the container hides the hint, writes the flag to the application's shared preferences and
 * notifies the listener. Later holders built with the same source then keep the hint hidden.
 */
package com.ixvetro.lipp.ui;

import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.server.LippService;

public class FirstUseTapHolder implements View.OnClickListener {

    private static final String PREFERENCE_ID = "firstUseTap";

    /**
     * Guards this instance only: the preference flag is written on click, so without this a second
     * startFirstUse before the tap would restart the animation.
     */
    private boolean isFirstUseDone = false;

    private final View view;
    private final ImageView gif;

    private final FirstUseTapListener listener;

    private LippService.Source source;

    public interface FirstUseTapListener {
        void onFirstUseTapEnd();
    }

    /**
     * Manage the first tap use hint
     * @param firstUseTapView view holding the first use tap animation
     */
    public FirstUseTapHolder(View firstUseTapView, FirstUseTapListener listener, LippService.Source source) {
        this.view = firstUseTapView;
        this.gif = this.view.findViewById(R.id.first_use_tap_gif);
        this.listener = listener;
        this.source = source;
    }

    public void startFirstUse() {
        if (!isFirstUseDone && !isFirstUseTapDone()) {
            isFirstUseDone = true;
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
            gif.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.anim_first_use_tap));
            ((Animatable) gif.getDrawable()).start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_use_tap_container:
                view.setVisibility(View.GONE);
                setFirstUseTapDone();
                if (listener != null) listener.onFirstUseTapEnd();
                break;
        }
    }

    public void setFirstUseTapDone() {
        SharedPreferences preferences = LippApplication.getInstance(view.getContext()).getSharedPreferences();
        preferences.edit().putBoolean(getFirstUseTapId(), true).apply();
    }

    private boolean isFirstUseTapDone() {
        SharedPreferences preferences = LippApplication.getInstance(view.getContext()).getSharedPreferences();
        return preferences.getBoolean(getFirstUseTapId(), false);
    }

    /**
     * The key is "firstUseTap" followed by the source's string resource, so each source keeps its
     * own flag.
     */
    private String getFirstUseTapId() {
        return PREFERENCE_ID + view.getContext().getString(source.getFromResId());
    }


}

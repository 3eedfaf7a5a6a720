/*
 * Base for holders that show one child of a ViewAnimator at a time. Subclasses can opt into
 * fade-in and fade-out transitions. The context helpers cast the animator's context, so it must be
 * an Activity, and for getRecordActivity a RecordActivity.
 */
package com.ixvetro.lipp.activity.holder.record;

import android.app.Activity;
import android.content.Context;
import android.widget.ViewAnimator;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.RecordActivity;

public class ViewAnimatorHolder {

    protected ViewAnimator viewAnimator;

    protected ViewAnimatorHolder(ViewAnimator viewAnimator) {
        this(viewAnimator, false);
    }

    protected ViewAnimatorHolder(ViewAnimator viewAnimator, boolean setupAnimation) {
        this.viewAnimator = viewAnimator;
        if (setupAnimation) {
            this.viewAnimator.setInAnimation(getContext(), R.anim.abc_fade_in);
            this.viewAnimator.setOutAnimation(getContext(), R.anim.abc_fade_out);
        }

    }

    /**
     * Returns false when the index is past the last child, for example 3 with three children.
     * Otherwise it returns true and changes the displayed child only if a different one is
     * showing, so no animation runs for the current child.
     */
    protected boolean switchToChild(int child) {
        if (viewAnimator.getChildCount() <= child)
            return false;

        if (viewAnimator.getDisplayedChild() != child) {
            viewAnimator.setDisplayedChild(child);
        }
        return true;
    }

    protected int getCurrentTab() {
        return viewAnimator.getDisplayedChild();
    }

    protected Context getContext() {
        return viewAnimator.getContext();
    }

    protected Activity getActivity() {
        return (Activity) getContext();
    }

    protected RecordActivity getRecordActivity() {
        return (RecordActivity) getContext();
    }

    /**
     * The runnable runs on the animator's view.
     */
    protected void postDelayed(Runnable r, long delay) {
        viewAnimator.postDelayed(r, delay);
    }

    protected void removeCallbacks(Runnable r) {
        viewAnimator.removeCallbacks(r);
    }
}

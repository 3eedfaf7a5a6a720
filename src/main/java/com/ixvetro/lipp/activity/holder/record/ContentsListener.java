/*
 * Callbacks reporting a tab's new state, or an action it raised, as int codes.
 */
package com.ixvetro.lipp.activity.holder.record;

public interface ContentsListener {
    void onContentStateChange(int tab, int state);
    void onContentAction(int tab, int state, int action);
}

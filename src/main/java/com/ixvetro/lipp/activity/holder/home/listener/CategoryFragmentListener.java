/*
 * Single-method callback interface; implementers receive onHeaderLippTVRetry without arguments.
 */
package com.ixvetro.lipp.activity.holder.home.listener;

public interface CategoryFragmentListener {
    void onHeaderLippTVRetry();
}

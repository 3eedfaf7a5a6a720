/*
 * Binds a section header row whose item view is itself a TextView.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class SearchHeaderViewHolder extends RecyclerView.ViewHolder {

    public SearchHeaderViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The text comes from the string resource and is upper-cased in the default locale.
     */
    public void bindHeader(@StringRes int stringId) {
        ((TextView) itemView).setText(itemView.getContext().getString(stringId).toUpperCase());
    }
}

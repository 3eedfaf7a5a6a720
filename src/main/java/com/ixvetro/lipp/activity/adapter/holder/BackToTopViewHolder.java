/*
 * Footer holder whose button smooth-scrolls the RecyclerView that contains it back to the first
 * position.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewParent;

import com.ixvetro.lipp.R;

public class BackToTopViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private View itemView;

    public BackToTopViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.itemView.findViewById(R.id.footer_back_to_top).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ViewParent parent = this.itemView.getParent();
        // The holder keeps no reference to its list, so it walks up the parent chain to the
        // nearest RecyclerView; if none is found the click does nothing.
        while (parent != null && !(parent instanceof RecyclerView)) {
            parent = parent.getParent();
        }

        if (parent != null) {
            ((RecyclerView) parent).smoothScrollToPosition(0);
        }
    }

}

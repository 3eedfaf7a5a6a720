/*
 * Section header row: sets a title and a text color resource, using the app's pink when no color
 * is given.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixvetro.lipp.R;

public class ListHeaderViewHolder extends RecyclerView.ViewHolder {

	private final TextView title;

	public ListHeaderViewHolder(View v) {
		super(v);

		this.title = itemView.findViewById(R.id.item_list_header_text);
	}

	public void bindHeader(String title) {
		bindHeader(title, R.color.pink_lipp);
	}

	public void bindHeader(String title, @ColorRes int color) {
		this.title.setText(title);
		// Resource ids are positive, so 0 or less counts as no color; e.g. bindHeader(title, 0)
		// shows pink.
		this.title.setTextColor(ContextCompat.getColor(getContext(), (color <= 0) ? R.color.pink_lipp : color));
	}

	private Context getContext() {
		return itemView.getContext();
	}
}

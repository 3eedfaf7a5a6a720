/*
 * Binds one hashtag row: a colour swatch and a "#"-prefixed label tinted with a colour chosen from
 * the rainbow array by list position. A click opens that hashtag's screen with the same colour and
 * records a select-hashtag statistics event carrying the hashtag name.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.core.model.CloudHashtag;
import com.ixvetro.lipp.utils.StatPropertiesHelper;

public class CloudHashtagViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    private final View colorView;
    private final TextView label;

    private CloudHashtag hashtag;
    private int color;

    public CloudHashtagViewHolder(View itemView) {
        super(itemView);
        colorView = this.itemView.findViewById(R.id.item_hashtag_color);
        label = this.itemView.findViewById(R.id.item_hashtag_label);
        this.itemView.setOnClickListener(this);
    }

    public void bindHashtag(CloudHashtag cloudHashtag, int position) {
        hashtag = cloudHashtag;
        int[] colorArray = this.itemView.getContext().getResources().getIntArray(R.array.rainbow);
        // Colours repeat cyclically by position: with a 7-entry array, position 9 takes index 2.
        // The colour is kept in a field so onClick passes the same one to the opened screen.
        color = colorArray[position % colorArray.length];
        colorView.setBackgroundColor(color);
        label.setText("#" + hashtag.label);
        label.setTextColor(color);
    }

    @Override
    public void onClick(View v) {
        // The view's context is cast to Activity, so this holder must be inflated with an Activity
        // context.
        LauncherActivity.goToCloudHashtag((Activity) this.itemView.getContext(), hashtag, color);
        LippApplication.track(
                this.itemView.getContext(),
                R.string.stat_event_select_hashtag,
                new StatPropertiesHelper(this.itemView.getContext()).hashtagName(hashtag.label).build()
        );
    }
}

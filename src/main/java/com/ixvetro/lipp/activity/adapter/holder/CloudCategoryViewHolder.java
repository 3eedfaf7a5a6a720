/*
 * Shows one category row with its title, description and a colour taken from a cyclic palette.
 * Tapping the row records a tracking event and opens the category screen with that same colour and
 * the colour view.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.core.model.CloudCategory;
import com.ixvetro.lipp.utils.StatPropertiesHelper;

public class CloudCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView name;
    private TextView description;
    private View colorView;

    /**
     * Kept from bind so the click hands the category screen the colour this row was drawn with.
     */
    private int color;
    private CloudCategory cloudCategory;

    public CloudCategoryViewHolder(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.item_category_name);
        description = itemView.findViewById(R.id.item_category_desc);
        colorView = itemView.findViewById(R.id.item_category_color);

        itemView.setOnClickListener(this);
    }

    public void bindCategory(CloudCategory cloudCategory, int position) {
        this.cloudCategory = cloudCategory;

        int[] rainbow = itemView.getContext().getResources().getIntArray(R.array.rainbow);
        // Colours cycle through the rainbow array by position; with 7 colours, position 9 uses
        // index 2.
        this.color = rainbow[position % rainbow.length];
        this.name.setText(cloudCategory.getTitle());
        this.name.setTextColor(this.color);
        this.description.setText(cloudCategory.getDesc());
        this.colorView.setBackgroundColor(this.color);
    }

    @Override
    public void onClick(View view) {
        LippApplication.track(itemView.getContext().getString(R.string.stat_event_select_category),
                new StatPropertiesHelper(itemView.getContext()).categoryId(this.cloudCategory.getId()).categoryName(this.cloudCategory.getTitle()).build());

        // The colour view is passed alongside the category and colour for the screen transition.
        LauncherActivity.goToCategory((Activity) itemView.getContext(), this.cloudCategory, this.color, colorView);
    }

}

/*
 * Binds a banner row that shows the device's country name and up to two top-user avatars, loaded
 * by Picasso with a placeholder and cropped to circles by CircleTransform. Tapping the banner
 * opens the community screen through LauncherActivity and records a tracking event.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.core.model.CloudScoredUser;
import com.ixvetro.lipp.ui.CircleTransform;
import com.ixvetro.lipp.utils.LippUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class TopUsersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


    private final TextView country;
    private final ImageView picture1;
    private final ImageView picture2;

    public TopUsersViewHolder(View itemView) {
        super(itemView);

        this.country = this.itemView.findViewById(R.id.item_top_users_country);
        this.picture1 = this.itemView.findViewById(R.id.item_top_users_picture_1);
        this.picture2 = this.itemView.findViewById(R.id.item_top_users_picture_2);

        // The device country code serves as both the language and the country of the Locale. Only
        // getDisplayCountry is used, rendered in the default locale and upper-cased.
        Locale locale = new Locale(LippUtils.Device.getCountryCode(this.itemView.getContext()), LippUtils.Device.getCountryCode(this.itemView.getContext()));
        this.country.setText(locale.getDisplayCountry().toUpperCase(Locale.getDefault()));

        this.itemView.setOnClickListener(this);
    }

    public void bindTopUsers(ArrayList<CloudScoredUser> cloudScoredUsers) {
        // An empty list leaves both pictures as they were; one user fills picture1 and hides
        // picture2; two or more users fill both pictures, and the rest are ignored.
        if (cloudScoredUsers.size() >= 1) {
            Picasso.with(getContext())
                    .load(cloudScoredUsers.get(0).user.picture)
                    .placeholder(R.drawable.placeholder_profile)
                    .transform(new CircleTransform(getContext()))
                    .into(picture1);

            if (cloudScoredUsers.size() >= 2) {
                picture2.setVisibility(View.VISIBLE);
                Picasso.with(getContext())
                        .load(cloudScoredUsers.get(1).user.picture)
                        .placeholder(R.drawable.placeholder_profile)
                        .transform(new CircleTransform(getContext()))
                        .into(picture2);
            } else {
                picture2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Navigation runs first, then the top-users stat event is tracked with the same context.
        LauncherActivity.goToCommunity(getActivity());
        LippApplication.track(getContext(), R.string.stat_event_top_users);
    }

    private Context getContext() {
        return this.itemView.getContext();
    }

    private Activity getActivity() {
        return (Activity) getContext();
    }
}

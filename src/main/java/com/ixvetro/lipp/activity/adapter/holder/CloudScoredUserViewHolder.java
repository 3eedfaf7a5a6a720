/*
 * Binds one row of a scored user ranking: rank, round avatar, name, score and either a follow
 * toggle or, on the signed-in user's own row, a highlighted background with a medal for ranks 1 to
 * 3. Each check loads the stored user from LippUser and compares it with the row's user to pick
 * between the two styles. Tapping the follow button disables it, sends follow or unfollow
 * according to its selected state and logs the choice; onCloudUserEnd re-enables it and recomputes
 * the selected state. Tapping elsewhere opens the user's profile and logs a profile event.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.core.model.CloudScoredUser;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudUserLippServiceResponse;
import com.ixvetro.lipp.ui.CircleTransform;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.lb.auto_fit_textview.AutoResizeTextView;
import com.squareup.picasso.Picasso;

public class CloudScoredUserViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, LippService.CloudUserListener {

    // Rank of user to display a medal for him
    public final static int MAX_MEDAL_RANK = 3;

    // Source of scored list
    private LippService.Source source;

    private CloudScoredUser cloudScoredUser;

    private AutoResizeTextView rank;
    private ImageView picture;
    private TextView name;
    private TextView score;
    private ImageButton buttonAdd;
    private TextView medal;

    public CloudScoredUserViewHolder(View itemView, LippService.Source source) {
        super(itemView);
        this.source = source;
        rank = this.itemView.findViewById(R.id.user_scored_rank);
        picture = this.itemView.findViewById(R.id.user_scored_picture);
        name = this.itemView.findViewById(R.id.user_scored_name);
        score = this.itemView.findViewById(R.id.user_scored_score);
        buttonAdd = this.itemView.findViewById(R.id.user_scored_bt_add);
        medal = this.itemView.findViewById(R.id.user_scored_medal);
        this.itemView.setOnClickListener(this);
    }

    public void bindUser(CloudScoredUser cloudScoredUser, int rank) {
        this.cloudScoredUser = cloudScoredUser;
        // Rank
        String rankLabel = rank + "";
        // Lets the auto-resizing rank text shrink as far as 6 sp so that long rank numbers still
        // fit.
        this.rank.setMinTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, itemView.getResources().getDisplayMetrics()));
        this.rank.setText(rankLabel);
        // Picture
        Picasso.with(getContext()).load(cloudScoredUser.user.picture)
                .placeholder(R.drawable.placeholder_profile)
                .resize(LippUtils.Device.dip2Px(getContext(), 48), LippUtils.Device.dip2Px(getContext(), 48))
                .transform(new CircleTransform(getContext()))
                .centerCrop()
                .into(picture);
        // Name
        name.setText(TextUtils.isEmpty(cloudScoredUser.user.displayName) ? cloudScoredUser.user.username : cloudScoredUser.user.displayName);
        // Score
        score.setText(getContext().getString(R.string.score, cloudScoredUser.score));
        // Add button
        buttonAdd.setVisibility(LippUser.load(getContext()).equals(cloudScoredUser.user) ? View.GONE : View.VISIBLE);
        // Icon medal
        medal.setVisibility(LippUser.load(getContext()).equals(cloudScoredUser.user) && rank <= MAX_MEDAL_RANK ? View.VISIBLE : View.GONE);
        // If current user is here
        if (LippUser.load(getContext()).equals(cloudScoredUser.user)) {
            itemView.setBackgroundResource(R.drawable.bg_lipp_gradient);
            this.rank.setTextColor(Color.WHITE);
            name.setTextColor(Color.WHITE);
            score.setTextColor(Color.WHITE);
            // Medal
            String medalLabel = null;
            // Ranks above 3 leave medalLabel null, but the medal view is already hidden for them.
            switch (rank) {
                case 1:
                    medalLabel = new String(Character.toChars(0x1F3C6)); // Trophy
                    break;
                case 2:
                    medalLabel = new String(Character.toChars(0x1F3C5)); // Medal
                    break;
                case 3:
                    medalLabel = new String(Character.toChars(0x1F396)); // Military medal
                    break;
            }
            medal.setText(medalLabel);
        }
        // If user is not current user
        else {
            // Resets every style the highlighted branch sets, since a recycled holder may have
            // shown the signed-in user's row before.
            itemView.setBackgroundResource(0);
            this.rank.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_dark));
            name.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_lipp));
            score.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_light));
            // Add button selected if current user is following user
            buttonAdd.setSelected(LippUser.load(getContext()).isFollowing(cloudScoredUser.user));
            buttonAdd.setEnabled(true);
            // Add button normal color
            buttonAdd.setBackgroundResource(R.drawable.bg_pink_button);
            // Icon
            buttonAdd.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_follow_pink));
            // Actions
            buttonAdd.setOnClickListener(this);
            // Padding
            buttonAdd.setPadding(
                    LippUtils.Device.dip2Px(getContext(), 12), LippUtils.Device.dip2Px(getContext(), 6),
                    LippUtils.Device.dip2Px(getContext(), 12), LippUtils.Device.dip2Px(getContext(), 6)
            );
        }
    }

    @Override
    public void onClick(View v) {
        // The row and the follow button share this listener, so the view id tells them apart; any
        // id other than the button counts as a row tap.
        switch (v.getId()) {
            case R.id.user_scored_bt_add:
                // Stays disabled until onCloudUserEnd runs, which blocks a second request while
                // one is in flight.
                buttonAdd.setEnabled(false);
                String follow = null;
                // The state before the tap decides: selected sends unfollow and logs "false",
                // unselected sends follow and logs "true". The selected state itself changes only
                // when the reply arrives.
                if (buttonAdd.isSelected()) {
                    ServicesManager.getInstance(getContext()).lippService_CloudUserUnFollow(LippUser.load(getContext()), cloudScoredUser.user, this);
                    follow = "false";
                } else {
                    ServicesManager.getInstance(getContext()).lippService_CloudUserFollow(LippUser.load(getContext()), cloudScoredUser.user, this);
                    follow = "true";
                }
                LippApplication.track(
                        getContext(),
                        R.string.stat_event_follow,
                        new StatPropertiesHelper(getContext())
                                .from(source.getFromResId())
                                .value(follow)
                                .build()
                );
                break;
            default:
                LauncherActivity.goToProfile(getActivity(), cloudScoredUser.user, picture);
                LippApplication.track(
                        getContext(),
                        R.string.stat_event_profile,
                        new StatPropertiesHelper(getContext())
                                .from(source.getFromResId())
                                .build()
                );
                break;
        }
    }

    @Override
    public void onCloudUserEnd(CloudUserLippServiceResponse response, Exception error) {
        // Re-enabled whether the request succeeded or failed.
        buttonAdd.setEnabled(true);
        if (error == null) {
            // the holder may show another user by now: show the state of the one bound
            buttonAdd.setSelected(LippUser.load(getContext()).isFollowing(cloudScoredUser.user));
        } else {
            // On failure the selected state stays as it was before the tap, and the error goes to
            // the service manager's handler with the hosting activity.
            ServicesManager.getInstance(getContext()).handleLippServiceError(getActivity(), error);
        }
    }

    private Context getContext() {
        return itemView.getContext();
    }

    /**
     * The view's context must be an Activity; both profile navigation and error handling rely on
     * this cast.
     */
    private Activity getActivity() {
        return (Activity) getContext();
    }
}

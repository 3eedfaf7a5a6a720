/*
 * Shows one cloud user as a list row with a round picture, a name pair and a follow toggle button.
 * bindUser fills the row and sets the toggle from the locally loaded LippUser's following list,
 * then styles the button for the list type. Tapping the button sends a follow or unfollow request
 * through ServicesManager with this holder as the callback, and keeps the button disabled until
 * onCloudUserEnd runs. Tapping anywhere else on the row opens the user's profile. Both taps log an
 * analytics event tagged with the list's source.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.activity.fragment.CloudUsersFragment;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudUserLippServiceResponse;
import com.ixvetro.lipp.ui.CircleTransform;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.squareup.picasso.Picasso;

public class CloudUserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, LippService.CloudUserListener {

	private CloudUser cloudUser;
	private ImageView picture;
	private TextView displayName;
	private TextView username;
	private ImageButton buttonAdd;
	/**
	 * Used only as the "from" property of the analytics events sent by both click paths.
	 */
	private LippService.Source source;

	public CloudUserViewHolder(View v, LippService.Source source) {
		super(v);
		this.source = source;
		this.picture = itemView.findViewById(R.id.user_picture);
		this.displayName = itemView.findViewById(R.id.user_displayname);
		this.username = itemView.findViewById(R.id.user_username);
		this.buttonAdd = itemView.findViewById(R.id.user_bt_add);

		// Row taps fall to the default branch of onClick; the add button gets this same listener
		// in initAddCheckBox.
		itemView.setOnClickListener(this);
	}

	public void bindUser(final CloudUser cloudUser, final CloudUsersFragment.UsersFragmentType holderType) {
		this.cloudUser = cloudUser;

		Picasso.with(getContext())
				.load(this.cloudUser.picture)
				.placeholder(R.drawable.placeholder_profile)
				.resize(LippUtils.Device.dip2Px(getContext(), 48), LippUtils.Device.dip2Px(getContext(), 48))
				.transform(new CircleTransform(getContext()))
				.centerCrop()
				.into(picture);

		// With no display name, the username moves into the main text and the second line is
		// cleared, so a recycled row does not keep a previous user's username.
		if (TextUtils.isEmpty(this.cloudUser.displayName)) {
			displayName.setText(this.cloudUser.username);
			username.setText("");
		} else {
			displayName.setText(this.cloudUser.displayName);
            username.setText(this.cloudUser.username);
		}

		// Selected means the signed-in user already follows this user; onClick reads this flag to
		// choose unfollow or follow.
		buttonAdd.setSelected(LippUser.load(getContext()).isFollowing(this.cloudUser));
		// A recycled row may still be disabled by a request made for the user it showed before, so
		// binding enables it again.
		buttonAdd.setEnabled(true);

		// The one-argument bindUser passes null here, which gets the same pink style as most list
		// types.
		if (holderType == null) {
			initAddCheckBox(R.drawable.bg_pink_button, R.drawable.ic_follow_pink);
		} else {
			// FACEBOOK lists get the blue style; SEARCH, FOLLOWINGS, COMMUNITY and FOLLOWERS get
			// pink.
			switch (holderType) {
				case SEARCH:
				case FOLLOWINGS:
				case COMMUNITY:
				case FOLLOWERS:
					initAddCheckBox(R.drawable.bg_pink_button, R.drawable.ic_follow_pink);
					break;
				case FACEBOOK:
					initAddCheckBox(R.drawable.bg_blue_button, R.drawable.ic_follow_blue);
					break;
			}
		}
	}

	public void bindUser(CloudUser cloudUser) {
		bindUser(cloudUser, null);
	}

	private void initAddCheckBox(int resBackground, int resIcon) {

		// Hides the button when the row shows the signed-in user, so nobody is offered to follow
		// themselves.
		buttonAdd.setVisibility(LippUser.load(getContext()).equals(cloudUser) ? View.GONE : View.VISIBLE);
		buttonAdd.setBackgroundResource(resBackground);
		buttonAdd.setImageDrawable(ContextCompat.getDrawable(getContext(), resIcon));
		buttonAdd.setOnClickListener(this);
		// Setting a background resource can replace the padding with the drawable's own, so
		// padding is applied afterwards: 12dp left and right, 6dp top and bottom.
		buttonAdd.setPadding(LippUtils.Device.dip2Px(getContext(), 12), LippUtils.Device.dip2Px(getContext(), 6),
				LippUtils.Device.dip2Px(getContext(), 12), LippUtils.Device.dip2Px(getContext(), 6));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.user_bt_add: {
				// Blocks repeated taps while the request is pending; onCloudUserEnd enables the
				// button again.
				buttonAdd.setEnabled(false);
				// Analytics value: "true" when a follow is sent, "false" when an unfollow is sent.
				String state = "";
				if (buttonAdd.isSelected()) {
					ServicesManager.getInstance(getContext()).lippService_CloudUserUnFollow(LippUser.load(getContext()), cloudUser, this);
					state = "false";
				} else {
					ServicesManager.getInstance(getContext()).lippService_CloudUserFollow(LippUser.load(getContext()), cloudUser, this);
					state = "true";
				}

				LippApplication.track(getContext(), R.string.stat_event_follow,
						new StatPropertiesHelper(getContext()).from(source.getFromResId()).value(state).build());

				break;
			}
			default:
				// Any view other than the add button, in practice the row itself; the picture view
				// is passed along with the user.
				LauncherActivity.goToProfile(getActivity(), cloudUser, picture);
				LippApplication.track(getContext(), R.string.stat_event_profile,
						new StatPropertiesHelper(getContext()).from(source.getFromResId()).build());
				break;
		}
	}

	@Override
	public void onCloudUserEnd(CloudUserLippServiceResponse response, Exception error) {
		// Enabled again on both success and error.
		buttonAdd.setEnabled(true);
		if (error == null) {
			// the holder may show another user by now: show the state of the one bound
			buttonAdd.setSelected(LippUser.load(getContext()).isFollowing(cloudUser));
		} else {
			// On error the selected state is left unchanged, so the button still shows the state
			// from before the tap.
			ServicesManager.getInstance(getContext()).handleLippServiceError(getActivity(), error);
		}
	}

	private Context getContext() {
		return itemView.getContext();
	}

	private Activity getActivity() {
		// The row's context must be an Activity, or this cast throws ClassCastException.
		return (Activity) getContext();
	}
}

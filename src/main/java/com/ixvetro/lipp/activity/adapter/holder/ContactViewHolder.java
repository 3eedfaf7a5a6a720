/*
 * Shows a phone contact as a list row with an invite button. bindContact loads the contact's
 * picture or a placeholder, sets the name and builds a popup menu with one item per phone number.
 * Tapping the button opens the popup when the contact has more than one number and otherwise
 * invites the only number at once. An invite opens an SMS compose screen with a share message
 * holding the signed-in user's username, and logs an analytics event.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.Contact;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.ui.CircleTransform;
import com.ixvetro.lipp.utils.LippUtils;
import com.squareup.picasso.Picasso;

public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

	private Contact contact;
	private ImageView picture;
	private TextView name;
	private ImageButton addButton;
	private PopupMenu popupMenu;

	public ContactViewHolder(View v) {
		super(v);
		this.picture = itemView.findViewById(R.id.contact_picture);
		this.name = itemView.findViewById(R.id.contact_name);
		this.addButton = itemView.findViewById(R.id.contact_bt_add);
	}

	public void bindContact(Contact contact) {
		this.contact = contact;



		// Without a picture the placeholder is still loaded through Picasso, so any earlier
		// request for this recycled image view is replaced.
		if (!TextUtils.isEmpty(this.contact.picture)) {
			Picasso.with(getContext())
					.load(this.contact.picture)
					.placeholder(R.drawable.placeholder_profile)
					.resize(LippUtils.Device.dip2Px(getContext(), 48), LippUtils.Device.dip2Px(getContext(), 48))
					.transform(new CircleTransform(getContext()))
					.centerCrop()
					.into(picture);
		} else {
			Picasso.with(getContext())
					.load(R.drawable.placeholder_profile)
					.transform(new CircleTransform(getContext()))
					.into(picture);
		}

		name.setText(this.contact.name);

		addButton.setOnClickListener(this);

		// A new popup is built on each bind, so numbers from the contact shown before do not carry
		// over; it is anchored to the add button.
		popupMenu = new PopupMenu(getContext(), itemView.findViewById(R.id.contact_bt_add));
		popupMenu.setOnMenuItemClickListener(this);
		for (int i = 0; i < this.contact.phones.size(); i++) {
			// Each item id is the index of its phone, e.g. phones [a, b] give ids 0 and 1, which
			// onMenuItemClick maps back to the list.
			popupMenu.getMenu().add(0, i, 0, this.contact.phones.get(i).number);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.contact_bt_add:
				if (contact.phones.size() > 1) {
					popupMenu.show();
				} else {
					// With a single number no menu is shown.
					intentSms(contact.phones.get(0));
				}
				break;
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		intentSms(contact.phones.get(item.getItemId()));
		// Returning true marks the menu click as handled.
		return true;
	}

	private void intentSms(Contact.Phone phone) {
		// Builds an "sms:" URI with the number as its scheme-specific part and no fragment.
		Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.fromParts("sms", phone.number, null));
		LippUser user = LippUser.load(getContext());
		// "sms_body" prefills the message text, formatted with the signed-in user's username.
		smsIntent.putExtra("sms_body", getContext().getString(R.string.share_profile_message, user.username));

		// getDefaultSmsPackage exists only from API 19; targeting the default SMS app avoids a
		// chooser, and with no default set the intent stays open to any handler.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getContext());
			if (!TextUtils.isEmpty(defaultSmsPackageName)) {
				smsIntent.setPackage(defaultSmsPackageName);
			}
		}

		// The row's context must be an Activity for this cast to work.
		getActivity().startActivity(smsIntent);
		LippApplication.track(getContext().getString(R.string.stat_event_invite_contact));
	}

	private Context getContext() {
		return itemView.getContext();
	}

	private Activity getActivity() {
		return (Activity) getContext();
	}
}

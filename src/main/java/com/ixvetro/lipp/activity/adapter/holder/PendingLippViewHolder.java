/*
 * Shows one pending upload as a list row. bindPendingLipp shows the ViewSwitcher's second child
 * while uploading and the first otherwise. It loads the thumbnail from a local file or clears it,
 * and for each finished state chooses which of the ok, delete and retry buttons appear and the
 * status text and color. Taps go to a PendingLippListener: ok and delete both ask for the entry to
 * be removed, retry asks for a new upload, and each logs its own analytics event. isDismissable
 * and onDismissed let code outside the holder check and perform the same removal as the delete
 * button.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.holder.home.listener.PendingLippListener;
import com.ixvetro.lipp.core.model.PendingLipp;
import com.ixvetro.lipp.ui.RoundedTransformation;
import com.ixvetro.lipp.utils.LippUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PendingLippViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	private PendingLipp pendingLipp;
	/**
	 * May be null; every call checks it first, and the analytics event is logged anyway.
	 */
	private PendingLippListener listener;
	private ImageView picture;
	private ViewSwitcher viewSwitcher;
	private ImageView ok;
	private ImageView delete;
	private ImageView retry;
	private TextView text;
	private ProgressBar loading;

	public PendingLippViewHolder(View v, PendingLippListener listener) {
		super(v);
		this.listener = listener;
		this.picture = itemView.findViewById(R.id.pending_lipp_picture);
		this.viewSwitcher = itemView.findViewById(R.id.pending_lipp_view_flipper);
		this.ok = itemView.findViewById(R.id.pending_lipp_ok);
		this.delete = itemView.findViewById(R.id.pending_lipp_delete);
		this.retry = itemView.findViewById(R.id.pending_lipp_retry);
		this.text = itemView.findViewById(R.id.pending_lipp_text);
		this.loading = itemView.findViewById(R.id.pending_lipp_loading);

		ok.setOnClickListener(this);
		delete.setOnClickListener(this);
		retry.setOnClickListener(this);
	}

	public void bindPendingLipp(PendingLipp pendingLipp) {
		this.pendingLipp = pendingLipp;

		// Example: STATE_UPLOADING gives child 1; success, error and any other state give child 0.
		int viewSwitcherChild = (this.pendingLipp.state == PendingLipp.STATE_UPLOADING) ? 1 : 0;
		// Skips the call when the right child already shows, so a rebind of the same state does
		// not switch views again.
		if (viewSwitcher.getDisplayedChild() != viewSwitcherChild) {
			viewSwitcher.setDisplayedChild(viewSwitcherChild);
		}

		if (!TextUtils.isEmpty(this.pendingLipp.thumbnail)) {
			Picasso.with(itemView.getContext())
					.load(Uri.fromFile(new File(this.pendingLipp.thumbnail)))
					.transform(new RoundedTransformation(LippUtils.Device.dip2Px(itemView.getContext(), 2f), 0))
					.into(picture);
		} else {
			// Cancels any load still pending for this recycled view so an older image cannot land
			// later, then clears the picture.
			Picasso.with(itemView.getContext()).cancelRequest(picture);
			picture.setImageDrawable(null);
		}

		switch (this.pendingLipp.state) {
			case PendingLipp.STATE_UPLOADING:
				// While uploading, child 1 is shown, and the buttons and text in child 0 keep
				// whatever the last bind gave them.
				break;
			case PendingLipp.STATE_SUCCESS:
				ok.setVisibility(View.VISIBLE);
				delete.setVisibility(View.GONE);
				retry.setVisibility(View.GONE);
				text.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.blue_lipp));
				text.setText(R.string.upload_notification_success);
				break;
			case PendingLipp.STATE_ERROR:
				ok.setVisibility(View.GONE);
				delete.setVisibility(View.VISIBLE);
				retry.setVisibility(View.VISIBLE);
				text.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.red_lipp));
				text.setText(R.string.upload_notification_error);
				break;
			// Any other state is shown as idle, in blue, with delete and retry offered.
			default:
				ok.setVisibility(View.GONE);
				delete.setVisibility(View.VISIBLE);
				retry.setVisibility(View.VISIBLE);
				text.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.blue_lipp));
				text.setText(R.string.upload_notification_idle);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pending_lipp_ok:
				if (listener != null)
					listener.onPendingLippDelete(pendingLipp);

				LippApplication.track(itemView.getContext(), R.string.stat_event_publish_done);
				break;

			case R.id.pending_lipp_retry:
				if (listener != null)
					listener.onPendingLippRetry(pendingLipp);

				LippApplication.track(itemView.getContext(), R.string.stat_event_publish_retry);
				break;

			case R.id.pending_lipp_delete:
				// Goes through onDismissed so the button and outside callers share one path.
				onDismissed();
				break;
		}
	}

	public boolean isDismissable() {
		// Only finished uploads, successful or failed, may be dismissed; bindPendingLipp must have
		// run first or pendingLipp is null.
		return pendingLipp.state == PendingLipp.STATE_SUCCESS || pendingLipp.state == PendingLipp.STATE_ERROR;
	}

	public void onDismissed() {
		if (listener != null)
			listener.onPendingLippDelete(pendingLipp);

		LippApplication.track(itemView.getContext(), R.string.stat_event_publish_delete);
	}
}

/*
 * Shows the Lipp's top and bottom captions, each with a delete button. Tapping a caption makes the
 * Activity's video thumbnail visible and, when currentLipp.lippable is set, opens the text editor
 * through LauncherActivity with that view and the tapped id. Deleting sets the caption to an empty
 * string, and onTextChanged then redraws both captions and notifies the ContentsListener with
 * TAB_TEXT and ACTION_TEXT_CHANGED.
 */
package com.ixvetro.lipp.activity.holder.record;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.core.model.Lipp;

public class TextContentHolder implements View.OnClickListener
{
	public static final int STATE_NONE = 1;
	public static final int ACTION_TEXT_CHANGED = 1;

	private LinearLayout itemView;

	// Views
	private TextView top, bottom;
	private View topDelete, bottomDelete;

	private Lipp currentLipp;
	private ContentsListener listener;

	public TextContentHolder(LinearLayout itemView, ContentsListener listener)
	{
		this.itemView = itemView;
		this.listener = listener;
		this.currentLipp = LippApplication.getInstance(getContext()).getCurrentLipp();

		this.top = this.itemView.findViewById(R.id.record_top_text);
		this.topDelete = this.itemView.findViewById(R.id.record_top_text_delete);
		this.bottom = this.itemView.findViewById(R.id.record_bottom_text);
		this.bottomDelete = this.itemView.findViewById(R.id.record_bottom_text_delete);

		this.top.setOnClickListener(this);
		this.topDelete.setOnClickListener(this);
		this.bottom.setOnClickListener(this);
		this.bottomDelete.setOnClickListener(this);
	}

	private void notifyAction(int action)
	{
		listener.onContentAction(ContentsHolder.TAB_TEXT, getCurrentState(), action);
	}

	public int getCurrentState()
	{
		return STATE_NONE;
	}

	private Context getContext()
	{
		return itemView.getContext();
	}

	private Activity getActivity()
	{
		return (Activity) getContext();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.record_top_text:
			case R.id.record_bottom_text:
				View recordingThumbImageView = getActivity().findViewById(R.id.record_video_thumbnail);
				// The thumbnail becomes visible even when lippable is null and the editor does not
				// open.
				recordingThumbImageView.setVisibility(View.VISIBLE);
				if (currentLipp.lippable != null)
				{
					LauncherActivity.goToRecorderEditText(getActivity(), recordingThumbImageView, v.getId());
				}
				break;

			case R.id.record_top_text_delete:
				// An empty string counts as no text in onTextChanged, which then shows the
				// placeholder and hides this delete button.
				currentLipp.textTop = "";
				onTextChanged();
				break;

			case R.id.record_bottom_text_delete:
				currentLipp.textBottom = "";
				onTextChanged();
				break;
		}
	}

	public void onTextChanged()
	{
		// TextUtils.isEmpty treats both null and an empty string as no text, so either one shows
		// the placeholder.
		boolean hasTopText = !TextUtils.isEmpty(currentLipp.textTop);
		boolean hasBottomText = !TextUtils.isEmpty(currentLipp.textBottom);

		top.setText((!hasTopText) ? getContext().getString(R.string.record_text_top) : currentLipp.textTop);
		bottom.setText((!hasBottomText) ? getContext().getString(R.string.record_text_bottom) : currentLipp.textBottom);

		// 텍스트 삭제버튼
		topDelete.setVisibility((hasTopText ? View.VISIBLE : View.GONE));
		bottomDelete.setVisibility((hasBottomText ? View.VISIBLE : View.GONE));

		// The listener is notified on every call, including calls from refreshViews and from the
		// delete buttons.
		notifyAction(ACTION_TEXT_CHANGED);
	}

	public void refreshViews()
	{
		// When there is no text, nothing is redrawn or notified, so the views keep whatever they
		// currently show.
		if (currentLipp.hasText())
		{
			onTextChanged();
		}
	}

}

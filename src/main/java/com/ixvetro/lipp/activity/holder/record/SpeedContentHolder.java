package com.ixvetro.lipp.activity.holder.record;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.Lipp;

public class SpeedContentHolder implements View.OnClickListener
{
	public static final int STATE_NONE = 1;
	public static final int ACTION_SPEED_CHANGED = 1;

	private View itemView;

	// Views
	private TextView reverse, slow, normal, fast, lapse, videoOnly, audioOnly, videoAudio;

	private Lipp currentLipp;
	private ContentsListener listener;

	public SpeedContentHolder(View itemView, ContentsListener listener)
	{
		this.itemView = itemView;

		reverse = (TextView) this.itemView.findViewById(R.id.record_speed_reverse);
		slow = (TextView) this.itemView.findViewById(R.id.record_speed_slow);
		normal = (TextView) this.itemView.findViewById(R.id.record_speed_nomral);
		fast = (TextView) this.itemView.findViewById(R.id.record_speed_fast);
		lapse = (TextView) this.itemView.findViewById(R.id.record_speed_lapse);

		reverse.setOnClickListener(this);
		slow.setOnClickListener(this);
		normal.setOnClickListener(this);
		fast.setOnClickListener(this);
		lapse.setOnClickListener(this);

		videoOnly = (TextView) getActivity().findViewById(R.id.record_button_video_only);
		audioOnly = (TextView) getActivity().findViewById(R.id.record_button_audio_only);
		videoAudio = (TextView) getActivity().findViewById(R.id.record_button_video_audio);

		reverse.setEnabled(false);
		lapse.setEnabled(false);

		this.listener = listener;
		this.currentLipp = LippApplication.getInstance(getContext()).getCurrentLipp();
	}

	private void notifyAction(int action)
	{
		listener.onContentAction(4, getCurrentState(), action);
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

	// Speed types: 0 = video only, 1 = audio only, 2 = video and audio
	private void changeSpeed(float newSpeed, int newSpeedType)
	{
		switch (newSpeedType)
		{
			case 0:
				currentLipp.videoSpeed = newSpeed;
				currentLipp.audioSpeed = 1.0f;
				break;

			case 1:
				currentLipp.videoSpeed = 1.0f;
				currentLipp.audioSpeed = newSpeed;
				break;

			case 2:
				currentLipp.videoSpeed = newSpeed;
				currentLipp.audioSpeed = newSpeed;
				break;
		}

		notifyAction(ACTION_SPEED_CHANGED);
	}

	public void refreshViews()
	{
		refreshSpeedTypeView();
		refreshSpeedView();
	}

	private void refreshSpeedView()
	{
		slow.setSelected(false);
		normal.setSelected(false);
		fast.setSelected(false);
		lapse.setSelected(false);

		float currentSpeed = currentLipp.getSpeedType() == 1 ? currentLipp.audioSpeed : currentLipp.videoSpeed;
		if (currentSpeed == 0.5f)
		{
			slow.setSelected(true);
		}
		else if (currentSpeed == 1.0f)
		{
			normal.setSelected(true);
		}
		else if (currentSpeed == 2.0f)
		{
			fast.setSelected(true);
		}
		else if (currentSpeed == 4.0f)
		{
			lapse.setSelected(true);
		}
	}

	private void refreshSpeedTypeView()
	{
		videoOnly.setSelected(false);
		audioOnly.setSelected(false);
		videoAudio.setSelected(false);

		switch (currentLipp.getSpeedType())
		{
			case 0:
				videoOnly.setSelected(true);
				break;

			case 1:
				audioOnly.setSelected(true);
				break;

			case 2:
				videoAudio.setSelected(true);
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.record_speed_slow:
				changeSpeed(0.5f, currentLipp.getSpeedType());
				refreshSpeedView();
				break;

			case R.id.record_speed_nomral:
				changeSpeed(1.0f, currentLipp.getSpeedType());
				refreshSpeedView();
				break;

			case R.id.record_speed_fast:
				changeSpeed(2.0f, currentLipp.getSpeedType());
				refreshSpeedView();
				break;

			case R.id.record_speed_lapse:
				changeSpeed(4.0f, currentLipp.getSpeedType());
				refreshSpeedView();
				break;

			case R.id.record_speed_reverse:
				break;
		}
	}

	public void onClickVideoOnly()
	{
		changeSpeed((currentLipp.getSpeedType() == 1) ? currentLipp.audioSpeed : currentLipp.videoSpeed, 0);
		refreshSpeedTypeView();
	}

	public void onClickAudioOnly()
	{
		changeSpeed((currentLipp.getSpeedType() == 1) ? currentLipp.audioSpeed : currentLipp.videoSpeed, 1);
		refreshSpeedTypeView();
	}

	public void onClickVideoAudio()
	{
		changeSpeed((currentLipp.getSpeedType() == 1) ? currentLipp.audioSpeed : currentLipp.videoSpeed, 2);
		refreshSpeedTypeView();
	}

}

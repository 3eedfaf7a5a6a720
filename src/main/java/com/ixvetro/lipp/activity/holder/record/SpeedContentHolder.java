/*
 * Drives the record screen's speed tab. Speed buttons inside the item view and three speed-type
 * buttons found in the hosting Activity write into videoSpeed and audioSpeed of the Lipp fetched
 * from LippApplication. Every change goes through changeSpeed, which sets both fields and then
 * notifies the ContentsListener with TAB_SPEED, STATE_NONE and ACTION_SPEED_CHANGED. Speed taps
 * redraw only the speed buttons, type taps only the type buttons, and refreshViews redraws both.
 * The item view's context must be an Activity, because getActivity casts it.
 */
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

		reverse = this.itemView.findViewById(R.id.record_speed_reverse);
		slow = this.itemView.findViewById(R.id.record_speed_slow);
		normal = this.itemView.findViewById(R.id.record_speed_nomral);
		fast = this.itemView.findViewById(R.id.record_speed_fast);
		lapse = this.itemView.findViewById(R.id.record_speed_lapse);

		reverse.setOnClickListener(this);
		slow.setOnClickListener(this);
		normal.setOnClickListener(this);
		fast.setOnClickListener(this);
		lapse.setOnClickListener(this);

		// The speed-type buttons are looked up in the Activity rather than in itemView, and no
		// click listener is set on them here. They change the type only when something calls
		// onClickVideoOnly, onClickAudioOnly or onClickVideoAudio.
		videoOnly = getActivity().findViewById(R.id.record_button_video_only);
		audioOnly = getActivity().findViewById(R.id.record_button_audio_only);
		videoAudio = getActivity().findViewById(R.id.record_button_video_audio);

		// Reverse starts disabled and also does nothing in onClick; lapse starts disabled but
		// keeps a working case in onClick.
		reverse.setEnabled(false);
		lapse.setEnabled(false);

		this.listener = listener;
		// This is fetched once, so the holder keeps editing this same object for its whole life.
		this.currentLipp = LippApplication.getInstance(getContext()).getCurrentLipp();
	}

	private void notifyAction(int action)
	{
		listener.onContentAction(ContentsHolder.TAB_SPEED, getCurrentState(), action);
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

	/**
	 * Writes newSpeed according to the type and resets the side the type leaves out to
	 * SPEED_NORMAL. For example, audio-only with SPEED_SLOW gives videoSpeed NORMAL and audioSpeed
	 * SLOW. A type that matches no case changes nothing, but the listener is still notified.
	 */
	private void changeSpeed(float newSpeed, int newSpeedType)
	{
		switch (newSpeedType)
		{
			case Lipp.SPEED_TYPE_VIDEO_ONLY:
				currentLipp.videoSpeed = newSpeed;
				currentLipp.audioSpeed = Lipp.SPEED_NORMAL;
				break;

			case Lipp.SPEED_TYPE_AUDIO_ONLY:
				currentLipp.videoSpeed = Lipp.SPEED_NORMAL;
				currentLipp.audioSpeed = newSpeed;
				break;

			case Lipp.SPEED_TYPE_VIDEO_AUDIO:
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

		// In audio-only mode changeSpeed has reset videoSpeed to SPEED_NORMAL, so the audio speed
		// is the one shown. Matching uses exact float equality, so a value equal to none of the
		// four constants leaves every button unselected.
		float currentSpeed = currentLipp.getSpeedType() == Lipp.SPEED_TYPE_AUDIO_ONLY ? currentLipp.audioSpeed : currentLipp.videoSpeed;
		if (currentSpeed == Lipp.SPEED_SLOW)
		{
			slow.setSelected(true);
		}
		else if (currentSpeed == Lipp.SPEED_NORMAL)
		{
			normal.setSelected(true);
		}
		else if (currentSpeed == Lipp.SPEED_FAST)
		{
			fast.setSelected(true);
		}
		else if (currentSpeed == Lipp.SPEED_LAPSE)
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
			case Lipp.SPEED_TYPE_VIDEO_ONLY:
				videoOnly.setSelected(true);
				break;

			case Lipp.SPEED_TYPE_AUDIO_ONLY:
				audioOnly.setSelected(true);
				break;

			case Lipp.SPEED_TYPE_VIDEO_AUDIO:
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
				// The speed type stays as it is; only the speed value changes.
				changeSpeed(Lipp.SPEED_SLOW, currentLipp.getSpeedType());
				refreshSpeedView();
				break;

			case R.id.record_speed_nomral:
				changeSpeed(Lipp.SPEED_NORMAL, currentLipp.getSpeedType());
				refreshSpeedView();
				break;

			case R.id.record_speed_fast:
				changeSpeed(Lipp.SPEED_FAST, currentLipp.getSpeedType());
				refreshSpeedView();
				break;

			case R.id.record_speed_lapse:
				changeSpeed(Lipp.SPEED_LAPSE, currentLipp.getSpeedType());
				refreshSpeedView();
				break;

			case R.id.record_speed_reverse:
				break;
		}
	}

	public void onClickVideoOnly()
	{
		// Carries the current speed into the new type. For example, at audio-only with SPEED_FAST
		// this reads audioSpeed FAST, then sets videoSpeed FAST and audioSpeed NORMAL.
		changeSpeed((currentLipp.getSpeedType() == Lipp.SPEED_TYPE_AUDIO_ONLY) ? currentLipp.audioSpeed : currentLipp.videoSpeed, Lipp.SPEED_TYPE_VIDEO_ONLY);
		refreshSpeedTypeView();
	}

	public void onClickAudioOnly()
	{
		changeSpeed((currentLipp.getSpeedType() == Lipp.SPEED_TYPE_AUDIO_ONLY) ? currentLipp.audioSpeed : currentLipp.videoSpeed, Lipp.SPEED_TYPE_AUDIO_ONLY);
		refreshSpeedTypeView();
	}

	public void onClickVideoAudio()
	{
		changeSpeed((currentLipp.getSpeedType() == Lipp.SPEED_TYPE_AUDIO_ONLY) ? currentLipp.audioSpeed : currentLipp.videoSpeed, Lipp.SPEED_TYPE_VIDEO_AUDIO);
		refreshSpeedTypeView();
	}

}

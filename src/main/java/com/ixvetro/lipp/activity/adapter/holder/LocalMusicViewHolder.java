/*
 * Shows a track from the device as a list row with a cover thumbnail, a play or pause icon, a
 * title and an artist. Tapping the thumbnail selects the track in the hosting MusicActivity.
 * Tapping the play icon passes the whole holder to the activity's preview, which can then call
 * setPlaying on it.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.MusicActivity;
import com.ixvetro.lipp.core.model.LocalMusic;
import com.ixvetro.lipp.ui.RoundedTransformation;
import com.ixvetro.lipp.utils.LippUtils;
import com.squareup.picasso.Picasso;

public class LocalMusicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	/**
	 * Public, so whoever receives the holder, such as preview, can read the bound track.
	 */
	public LocalMusic localMusic;
	private ImageView thumbnail;
	private ImageView play;
	private TextView title;
	private TextView artist;


	public LocalMusicViewHolder(View v) {
		super(v);

		this.thumbnail = itemView.findViewById(R.id.item_track_thumbnail);
		this.play = itemView.findViewById(R.id.item_track_play);
		this.title = itemView.findViewById(R.id.item_track_title);
		this.artist = itemView.findViewById(R.id.item_track_artist);

		thumbnail.setOnClickListener(this);
		play.setOnClickListener(this);
	}

	public void bindLocalMusic(LocalMusic localMusic, LocalMusic currentLocalMusic) {
		this.localMusic = localMusic;

		Picasso.with(itemView.getContext())
				.load("file:" + this.localMusic.getAlbumCover(itemView.getContext().getContentResolver()))
				.placeholder(R.drawable.placeholder_music)
				.transform(new RoundedTransformation(LippUtils.Device.dip2Px(itemView.getContext(), 2f), 0))
				.into(thumbnail);

		this.title.setText(localMusic.title);
		this.artist.setText(localMusic.artist);

		// Tracks match by id; a null current track means nothing plays, so the play icon is shown.
		setPlaying(currentLocalMusic != null && currentLocalMusic.id == localMusic.id);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.item_track_thumbnail:
				LippApplication.track(itemView.getContext(), R.string.stat_event_music_select);
				((MusicActivity) itemView.getContext()).select(localMusic);
				break;

			case R.id.item_track_play:
				((MusicActivity) itemView.getContext()).preview(this);
				break;
		}
	}

	public void setPlaying(boolean playing) {
		// The pause icon marks the playing track, the play icon every other track.
		this.play.setImageResource(playing ? R.drawable.minipause : R.drawable.miniplay);
	}
}

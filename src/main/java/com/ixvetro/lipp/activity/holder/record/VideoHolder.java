/*
 * Drives the preview of a recording: one video view with voice tracks, an optional music track,
 * and text and sticker overlays drawn over it. The video comes either from a cloud object, fetched
 * and cached first, or from a local file. Once the file path is set, the video view's first
 * prepare reports the duration to the listener. After that, the record, music, text, speed and
 * sticker screens report their events to this holder, which rebuilds or retunes its media players.
 * Each stop pauses every player together and cancels the progress animation.
 */
package com.ixvetro.lipp.activity.holder.record;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.Lippable;
import com.ixvetro.lipp.core.model.LocalLippVideo;
import com.ixvetro.lipp.core.model.QualitableCloudObject;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.ui.SquareLayout;
import com.ixvetro.lipp.ui.videoview.TextureVideoView;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.ixvetro.lipp.utils.media.CacheQualitableCloudObjectTask;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Picasso;

import io.lipp.stickers.StickerView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Owns every MediaPlayer it creates, meaning all voice players and the music player, and releases
 * them in onFinish or when it rebuilds them.
 */
public class VideoHolder implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        View.OnClickListener,
        BaseActivity.LoadingListener,
        LippService.CloudLippVideoListener,
        CacheQualitableCloudObjectTask.CacheQualitableCloudObjectListener,
        StickerView.StickerViewListener {

    /**
     * Period in milliseconds between progress reports while the video plays, because it is passed
     * to postDelayed.
     */
    private static final int VIDEO_TICK_INTERVAL = 10;

    private SquareLayout itemView;

    private RecorderVideoStateListener listener;
    private Lipp lipp;

    private CacheQualitableCloudObjectTask cacheQualitableCloudObjectTask;

    private View play;
    private View preview;
    private TextureVideoView videoView;
    private ImageView thumbnail;
    private View layerArea;
    private StickerView stickerView;
    private TextView textTop;
    private TextView textBottom;
    private ProgressBar videoProgress;

    /**
     * Moves the progress bar from 0 to its max in a straight line. Its duration is only set once
     * the video has been prepared, and it changes again when the speed changes.
     */
    private ObjectAnimator videoProgressAnimator;

    /**
     * True only while the lipp has no voice, music, text or stickers. In that case a tap plays the
     * bare video and the preview indicator is shown instead of the play indicator.
     */
    private boolean previewEnabled;
    /**
     * Holds one prepared player per original voice key of the lipp. It is cleared and refilled on
     * record state changes.
     */
    private HashMap<Integer, MediaPlayer> voicePlayers = new HashMap<>();
    /**
     * Stays null until a song is chosen, and goes back to null when the song is being re-chosen or
     * its file fails to prepare.
     */
    private MediaPlayer musicPlayer;

    /**
     * Length of the video in milliseconds, as reported by the video view's MediaPlayer in
     * onPrepared.
     */
    private long videoDuration;

    public VideoHolder(RecorderVideoStateListener listener, SquareLayout view) {
        this.listener = listener;
        itemView = view;

        play = findViewById(R.id.record_video_play);
        preview = findViewById(R.id.record_video_preview);
        videoView = (TextureVideoView) findViewById(R.id.record_video_view);
        thumbnail = (ImageView) findViewById(R.id.record_video_thumbnail);

        layerArea = findViewById(R.id.holder_lipp_video_layer_area);
        stickerView = (StickerView) findViewById(R.id.holder_lipp_video_stickers_area);
        textTop = (TextView) findViewById(R.id.holder_lipp_video_text_text_top);
        textBottom = (TextView) findViewById(R.id.holder_lipp_video_text_text_bottom);

        stickerView.setStickerListener(this);

        videoProgress = (ProgressBar) findViewById(R.id.recorder_video_progress);

        // The animator reads this max once, at construction, as its end value, so the max must be
        // set before the animator is built.
        videoProgress.setMax(LippUtils.getProgressBarMax(getContext()));
        videoProgressAnimator = ObjectAnimator.ofInt(videoProgress, "progress", 0, videoProgress.getMax());
        videoProgressAnimator.setInterpolator(new LinearInterpolator());

        // A tap anywhere on the video area toggles between stop and play.
        findViewById(R.id.record_video_area).setOnClickListener(this);

        // onPrepared unregisters itself after the first call, but onCompletion stays registered
        // for every playback.
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
    }

    private View findViewById(int id) {
        return itemView.findViewById(id);
    }

    /**
     * Starts loading the lippable into the video view and shows the loading state with this holder
     * as its cancel listener. Loading ends on one of three paths. A cloud video missing from the
     * cache goes through a metadata request, if the object is not populated, and then a cache
     * task. A cached cloud video or a local video goes straight to onLippableReady. Any other
     * type, or a cloud video with no usable quality, reports STATE_ERROR with duration 0.
     */
    public void setLippAndLippable(Lipp lipp, Lippable lippable) {
        this.lipp = lipp;

        ((BaseActivity) getActivity()).setLoading(true, this);

        updateButtonsState();

        if (lippable.hasThumbnail()) {
            Picasso.with(getContext()).load(lippable.getThumbnail()).into(thumbnail);
        }

        if (lippable instanceof CloudLippVideo) {
            final CloudLippVideo cloudLippVideo = (CloudLippVideo) lippable;

            final QualitableCloudObject.Quality quality = cloudLippVideo.getQualityToDownloadOrLoad(getContext());
            if (quality == null) {
                this.listener.onRecorderVideoStateChanged(RecorderVideoStateListener.STATE_ERROR, 0);
            } else {
                // The cache is checked for the exact quality chosen above, so a copy cached at
                // another quality does not count.
                if (!cloudLippVideo.isVideoQualityInCache(getContext(), quality)) {
                    // download video and load video
                    if (!cloudLippVideo.isPopulated()) {
                        // The service result comes back in onCloudLippVideoEnd, which then starts
                        // the same cache task.
                        ServicesManager.getInstance(getContext()).lippService_CloudLippVideo(cloudLippVideo.getId(), this);
                    } else {
                        cacheQualitableCloudObjectTask = new CacheQualitableCloudObjectTask(getContext(), this, cloudLippVideo, quality);
                        cacheQualitableCloudObjectTask.execute();
                    }
                } else {
                    // The cache callback is called directly with success, so the cached and
                    // downloaded paths share one ready step.
                    onCacheQualitableCloudObjectEnd(cloudLippVideo, quality, true);
                }
            }

        } else if (lippable instanceof LocalLippVideo) {
            LocalLippVideo localLippVideo = (LocalLippVideo) lippable;
            // The local video's audio file is registered as original voice key 0 before the
            // lippable is set.
            this.lipp.addOriginalVoiceFile(0, new File(localLippVideo.getAudioPath()));
            onLippableReady(localLippVideo, QualitableCloudObject.Quality.MD);
        } else {
            listener.onRecorderVideoStateChanged(RecorderVideoStateListener.STATE_ERROR, 0);
        }

    }

    public void updateButtonsState() {
        // Example: a lipp with only text gives false, so the play indicator shows and a tap plays
        // everything.
        previewEnabled = !lipp.hasVoice() && !lipp.hasMusic() && !lipp.hasText() && !lipp.hasStickers();

        preview.setVisibility(previewEnabled ? View.VISIBLE : View.GONE);
        play.setVisibility(previewEnabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_video_area:
                if (videoView.isPlaying()) {
                    stop();
                } else {
                    play(previewEnabled ? Playback.VIDEO_ONLY : Playback.ALL);
                }
                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Unregistering keeps later prepares of the same view from reporting STATE_PREPARED again.
        videoView.setOnPreparedListener(null);
        try {
            // Starting, pausing and seeking leaves the view paused at position 0. Any exception
            // here is swallowed, so the duration is still read and reported.
            videoView.start();

            videoView.pause();
            videoView.seekTo(0);

        } catch (Exception ex) {

        }
        // getDuration is in milliseconds. It is reported to the listener truncated to int.
        videoDuration = mp.getDuration();
        videoProgressAnimator.setDuration(videoDuration);

        if (listener != null)
            listener.onRecorderVideoStateChanged(RecorderVideoStateListener.STATE_PREPARED, (int) videoDuration);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    public void onPause() {
        stop();
    }

    /**
     * stop runs 150 ms after the resume rather than at once.
     */
    public void onResume() {
        itemView.postDelayed(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }, 150);
    }

    /**
     * The thumbnail is hidden for good on every call. Then exactly one of the two indicators is
     * shown, chosen by previewEnabled, and only if playable is true.
     */
    private void setPlayable(boolean playable) {
        thumbnail.setVisibility(View.GONE);
        play.setVisibility(View.GONE);
        preview.setVisibility(View.GONE);

        if (previewEnabled)
            preview.setVisibility(playable ? View.VISIBLE : View.GONE);
        if (!previewEnabled)
            play.setVisibility(playable ? View.VISIBLE : View.GONE);

    }

    /**
     * Pauses every player without seeking. play rewinds them later. Ends by showing the play or
     * preview indicator again.
     */
    public void stop() {
        if (videoView.canPause())
            videoView.pause();

        for (MediaPlayer player : voicePlayers.values()) {
            if (player.isPlaying())
                player.pause();
        }
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
        if (videoProgressAnimator != null)
            videoProgressAnimator.cancel();
        setPlayable(true);
    }

    public Context getContext() {
        return itemView.getContext();
    }

    public Activity getActivity() {
        return (Activity) itemView.getContext();
    }

    @Override
    public void onCacheQualitableCloudObjectEnd(QualitableCloudObject qualitableCloudObject, QualitableCloudObject.Quality quality, boolean success) {
        // The reference is cleared first so that a later onLoadingCancelled does not cancel a task
        // that has already finished.
        cacheQualitableCloudObjectTask = null;
        if (success)
            onLippableReady(qualitableCloudObject, quality);
        else
            listener.onRecorderVideoStateChanged(RecorderVideoStateListener.STATE_ERROR, 0);
    }

    /**
     * lipp.setLippable must run before the path is read, because the path comes from
     * lipp.originalVideo. Setting the path leads to onPrepared, which reports the duration in a
     * separate STATE_PREPARED event.
     */
    private void onLippableReady(Lippable lippable, QualitableCloudObject.Quality quality) {
        lipp.setLippable(getContext(), lippable, quality);
        videoView.setVideoPath(lipp.originalVideo.getPath());
        listener.onRecorderVideoStateChanged(RecorderVideoStateListener.STATE_DOWNLOADED, 0);
        ((BaseActivity) getActivity()).setLoading(false);
    }

    public ImageView getThumbnail() {
        return thumbnail;
    }

    public void onRecordStateChanged(int state) {
        switch (state) {
            case RecordContentHolder.STATE_RECORDING:
                stop();
                updateButtonsState();
                final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                // While recording, the existing voices are played along with the video only when a
                // wired headset is plugged in, so that the speaker does not play over the
                // microphone.
                play(audioManager.isWiredHeadsetOn() ? Playback.VIDEO_VOICE : Playback.VIDEO_ONLY);
                break;
            case RecordContentHolder.STATE_RECORDED:
            case RecordContentHolder.STATE_FILTERED:
                updateButtonsState();
                stop();
                // reload all voices
                try {
                    // Every old voice player is released and the map is emptied before the new
                    // players are built, so no stale player keeps its native resources.
                    for (MediaPlayer mp : voicePlayers.values()) {
                        mp.release();
                    }
                    voicePlayers.clear();
                    // Tracks the voice with the longest duration so that its end stops playback.
                    // Example: voices of 3000 ms and 4500 ms put the completion listener on the
                    // 4500 ms one. It stays at -1 when there are no voices.
                    int voiceMaxKey = -1;
                    long maxDuration = 0;
                    for (final Integer voiceId : lipp.getOriginalVoiceKeys()) {
                        MediaPlayer player = new MediaPlayer();
                        try {
                            player.setDataSource(lipp.getVoiceFile(voiceId).getPath());
                            player.prepare();
                        } catch (IOException e) {
                            player.release();
                            // The failed player is released before the rethrow. The outer catch
                            // then stops the loop, and players added earlier stay in the map.
                            throw e;
                        }
                        LippUtils.Media.setMediaPlayerSpeed(player, lipp.audioSpeed);
                        long duration = player.getDuration();
                        if (duration > maxDuration) {
                            maxDuration = duration;
                            voiceMaxKey = voiceId;
                        }
                        voicePlayers.put(voiceId, player);
                    }
                    if (voiceMaxKey > -1)
                        voicePlayers.get(voiceMaxKey).setOnCompletionListener(this);
                    // A finished filter restarts full playback at once. A finished recording waits
                    // for a tap.
                    if (state == RecordContentHolder.STATE_FILTERED)
                        play(Playback.ALL);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The music player only gets new volume and speed values. It is not rebuilt.
                if (lipp.hasMusic() && musicPlayer != null) {
                    // update player
                    musicPlayer.setVolume(lipp.musicVolume, lipp.musicVolume);
                    LippUtils.Media.setMediaPlayerSpeed(musicPlayer, lipp.audioSpeed);
                }
                break;
            case RecordContentHolder.STATE_RECORD_IDLE:
                stop();
                for (MediaPlayer mp : voicePlayers.values()) {
                    mp.release();
                }
                voicePlayers.clear();
                // Unlike the recorded case, no completion listener is attached here, so only the
                // video's own completion stops playback.
                if (lipp.hasVoice())
                    try {
                        for (final Integer voiceId : lipp.getOriginalVoiceKeys()) {
                            MediaPlayer player = new MediaPlayer();
                            try {
                                player.setDataSource(lipp.getVoiceFile(voiceId).getPath());
                                player.prepare();
                            } catch (IOException e) {
                                player.release();
                                throw e;
                            }
                            LippUtils.Media.setMediaPlayerSpeed(player, lipp.audioSpeed);
                            voicePlayers.put(voiceId, player);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                updateButtonsState();
                if (lipp.hasMusic() && musicPlayer != null) {
                    // update player
                    musicPlayer.setVolume(lipp.musicVolume, lipp.musicVolume);
                    LippUtils.Media.setMediaPlayerSpeed(musicPlayer, lipp.audioSpeed);
                }
                break;
            // The indicators are hidden while the filter runs, so the video cannot be started
            // until a later state shows them.
            case RecordContentHolder.STATE_FILTERING:
                stop();
                setPlayable(false);
                break;
        }
    }

    @Override
    public void onLoadingCancelled() {
        // Only the cache task can be cancelled. A metadata request still in progress will still
        // reach onCloudLippVideoEnd.
        if (cacheQualitableCloudObjectTask != null) {
            cacheQualitableCloudObjectTask.cancel(true);
            cacheQualitableCloudObjectTask = null;
        }
    }

    @Override
    public void onCloudLippVideoEnd(CloudLippVideo lippVideo, Exception ex) {
        // The quality is chosen again from the populated object before the cache task starts. A
        // null result is routed through the cache callback with failure, which reports
        // STATE_ERROR.
        if (lippVideo != null) {
            cacheQualitableCloudObjectTask = new CacheQualitableCloudObjectTask(getContext(), this, lippVideo, lippVideo.getQualityToDownloadOrLoad(getContext()));
            cacheQualitableCloudObjectTask.execute();
        } else {
            this.onCacheQualitableCloudObjectEnd(null, null, false);
        }
    }

    /**
     * Sets how much of the mix play starts: everything, the video alone, or the video with voices
     * but no music.
     */
    public enum Playback {
        ALL, VIDEO_ONLY, VIDEO_VOICE
    }

    /**
     * The switch cases deliberately fall through. ALL starts music, voices and video; VIDEO_VOICE
     * starts voices and video; VIDEO_ONLY starts the video alone. In each case the video and the
     * progress animation start last.
     */
    public void play(Playback playback) {
        setPlayable(false);
        switch (playback) {
            case ALL:
                if (musicPlayer != null) {
                    if (musicPlayer.isPlaying())
                        musicPlayer.pause();
                    // Music resumes from the chosen track start time on each play, not from where
                    // it was paused.
                    musicPlayer.seekTo((int) lipp.trackStartTime);
                    musicPlayer.start();
                }
            case VIDEO_VOICE:
                for (MediaPlayer player : voicePlayers.values()) {
                    if (player.isPlaying()) {
                        player.pause();
                    }
                    // Seeks to 0 only when a voice is not already at the start.
                    if (player.getCurrentPosition() > 0)
                        player.seekTo(0);
                    player.start();
                }

            case VIDEO_ONLY:
                videoView.seekTo(0);
                videoView.start();
                videoProgressAnimator.start();
                break;
        }

        StatPropertiesHelper statProps = new StatPropertiesHelper(getContext());
        if (playback == Playback.ALL) {
            // Progress ticks are reported only for full playback. The run stops by itself once the
            // video is no longer playing.
            runnableVideoTick.run();

            statProps.videoId(lipp.lippable.getId());
            statProps.voice(lipp.hasVoice());
            statProps.music(lipp.hasMusic());
            statProps.text(lipp.hasText());
            statProps.filter(lipp.hasFilter());

            statProps.speed(lipp.getSpeed());
            statProps.speedType(lipp.getSpeedType());

            statProps.stickers(lipp.getStickerCount());
        }

        // Playing anything other than ALL is counted as the original video. Only ALL sends the
        // lipp details with the event.
        LippApplication.track(playback != Playback.ALL ? getContext().getString(R.string.stat_event_play_original_video) :
                getContext().getString(R.string.stat_event_play_modified_video), statProps.build());
    }

    /**
     * Choosing a song frees the old player. Confirming a song builds a new prepared player from
     * the local music file, then applies the lipp's speed and volume.
     */
    public void onMusicStateChanged(int state) {
        switch (state) {
            case MusicContentHolder.STATE_CHOOSING:
                stop();
                if (musicPlayer != null) {
                    musicPlayer.release();
                    musicPlayer = null;
                }
                updateButtonsState();
                break;
            case MusicContentHolder.STATE_CHOSE:
                updateButtonsState();
                try {
                    stop();
                    if (musicPlayer != null) {
                        musicPlayer.release();
                        musicPlayer = null;
                    }
                    if (musicPlayer == null) {
                        // The music file is prepared synchronously on the calling thread.
                        musicPlayer = new MediaPlayer();
                        musicPlayer.setDataSource(lipp.localMusic.getLocalMusicFile().getPath());
                        musicPlayer.prepare();
                    }
                    LippUtils.Media.setMediaPlayerSpeed(musicPlayer, lipp.audioSpeed);
                    musicPlayer.setVolume(lipp.musicVolume, lipp.musicVolume);
                } catch (IOException e) {
                    e.printStackTrace();
                    // an unprepared player is not kept: the next song change creates a new one
                    musicPlayer.release();
                    musicPlayer = null;
                }
                break;
        }
    }

    /**
     * Releases every player the holder owns. The holder must not play again afterwards, because
     * nothing rebuilds the music player until a song is chosen again.
     */
    public void onFinish() {
        for (MediaPlayer mp : voicePlayers.values()) {
            mp.release();
        }
        voicePlayers.clear();
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    /**
     * Scrolling through the track pauses everything, and releasing the scroll restarts full
     * playback from the new trackStartTime.
     */
    public void onMusicAction(int state, int action) {
        switch (state) {
            case MusicContentHolder.STATE_CHOSE:
                switch (action) {
                    case MusicContentHolder.ACTION_SCROLL_START:
                        stop();
                        break;
                    case MusicContentHolder.ACTION_SCROLL_END:
                        play(Playback.ALL);
                        break;
                }
                break;
            case MusicContentHolder.STATE_VOLUME:
                switch (action) {
                    case MusicContentHolder.ACTION_VOLUME_CHANGED:
                        stop();
                        if (musicPlayer != null) {
                            // update player
                            musicPlayer.setVolume(lipp.musicVolume, lipp.musicVolume);
                        }
                        // The new volume is heard at once because full playback restarts from the
                        // beginning.
                        play(Playback.ALL);
                        break;
                }
                break;
        }
    }

    /**
     * Copies both texts from the lipp. Because the text counts toward previewEnabled, the
     * indicators are re-evaluated.
     */
    public void onTextAction(int state, int action) {
        switch (action) {
            case TextContentHolder.ACTION_TEXT_CHANGED:
                textTop.setText(lipp.textTop);
                textBottom.setText(lipp.textBottom);
                updateButtonsState();
                break;
        }

    }

    public void onSpeedAction(int state, int action) {
        switch (action) {
            case SpeedContentHolder.ACTION_SPEED_CHANGED:
                // video speed only supported since android 6.0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    stop();
                    videoView.setSpeed(lipp.videoSpeed);

                    // Keeps the progress bar in step with the faster or slower video. Example: a
                    // 10000 ms video at speed 2.0 gives a 5000 ms animation.
                    videoProgressAnimator.setDuration((long) (videoDuration / lipp.videoSpeed));
                    for (MediaPlayer mp : voicePlayers.values()) {
                        LippUtils.Media.setMediaPlayerSpeed(mp, lipp.audioSpeed);
                    }
                    if (musicPlayer != null) {
                        LippUtils.Media.setMediaPlayerSpeed(musicPlayer, lipp.audioSpeed);
                    }
                }
                stop();
                play(Playback.ALL);
                break;
        }

    }

    /**
     * Shows the most recently added sticker: the last entry of lipp.stickers is used as a drawable
     * resource id and also as the sticker's id. The list must not be empty.
     */
    public void onStickerAction(int state, int action) {
        final int sticker = lipp.stickers.get(lipp.stickers.size() - 1);
        stickerView.addSticker(BitmapFactory.decodeResource(getContext().getResources(), sticker), sticker);
        updateButtonsState();
    }

    @Override
    public void onStickerDeleted(int id) {
        // Boxing the id picks removal by value, so the matching sticker is removed and not the
        // entry at that position.
        lipp.stickers.remove(Integer.valueOf(id));
        updateButtonsState();
        listener.onRecorderVideoAction(RecorderVideoStateListener.ACTION_STICKER_DELETED);
    }

    /**
     * Clears the sticker that has the selection, so its handles do not appear in the returned
     * layer view.
     */
    public View getLippLayerView() {
        stickerView.clearHandlingSticker();
        return layerArea;
    }

    /**
     * Reports the current position, then posts itself again after VIDEO_TICK_INTERVAL ms while the
     * video plays. The first run that finds the video stopped reports 0 and posts nothing more.
     */
    private final Runnable runnableVideoTick = new Runnable() {

        @Override
        public void run() {
            int time = videoView.getCurrentPosition();
            if (listener != null) {
                if (videoView.isPlaying()) {
                    listener.onRecorderVideoProgressChanged(time);
                    videoView.postDelayed(this, VIDEO_TICK_INTERVAL);
                } else {
                    listener.onRecorderVideoProgressChanged(0);
                }
            }
        }
    };

    /**
     * The state constants are passed to onRecorderVideoStateChanged. Its duration argument is only
     * meaningful with STATE_PREPARED; every other state sends 0.
     */
    public interface RecorderVideoStateListener {
        public static int STATE_NONE = 0;
        public static final int STATE_ERROR = 1;
        public static final int STATE_DOWNLOADED = 2;
        public static final int STATE_PREPARED = 3;

        public static int ACTION_NONE = 0;
        public static final int ACTION_STICKER_DELETED = 1;

        public void onRecorderVideoStateChanged(int state, int duration);

        public void onRecorderVideoProgressChanged(int time);

        public void onRecorderVideoAction(int action);

    }

}

/*
 * Keeps two states: currentState, the player's actual state, and targetState, what the caller last
 * asked for. Requests made before preparation only record targetState or seekWhenPrepared, and
 * onPrepared replays them. openVideo creates the player and release tears it down; reopening,
 * stopPlayback and surface destruction all go through release. A released player is reopened by
 * start or by a new surface whenever a URI is set. Speed is stored and applied in a playback state
 * or on preparation.
 */
package com.ixvetro.lipp.ui.videoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.log.Log;

import java.io.IOException;

/**
 * A TextureView playing a video through a MediaPlayer, cropped to fill the view. The player is
 * opened and prepared as soon as a URI is set; the surface is handed to it whenever the texture
 * is available. Calls made before the player is prepared (start, seekTo) are applied once it is.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * currentState takes all of these values; targetState only takes IDLE, PLAYING, PAUSED, ERROR
     * and PLAYBACK_COMPLETED.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**** FIELDS ****/

    private Uri uri;
    /**
     * Null whenever the player has been released or no URI is set.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Null until the texture is available and again after it is destroyed.
     */
    private Surface surface;
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    /**
     * A pending seek in milliseconds; 0 means none, so a deferred seek to 0 is simply dropped.
     */
    private int seekWhenPrepared;
    private float speed = 1f;
    /**
     * Set from the size-changed callback and 0 until then; updateTransform waits for both to be
     * known.
     */
    private int videoWidth, videoHeight;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    /**** LISTENERS ****/

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    /**** SOURCE ****/

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    /**
     * Opens the player on the given URI; null releases the player.
     */
    public void setVideoURI(Uri uri) {
        this.uri = uri;
        // A seek pending for the previous video must not carry over to the new one.
        seekWhenPrepared = 0;
        openVideo();
    }

    private void openVideo() {
        // Releasing first means at most one player exists at a time.
        release();
        if (uri == null) {
            targetState = STATE_IDLE;
            return;
        }

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
            mediaPlayer.setDataSource(getContext(), uri);
            // The texture may not be ready yet; onSurfaceTextureAvailable hands the surface over
            // later.
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returns at once; preparedListener runs when the player is ready, and until then
            // calls are only recorded.
            mediaPlayer.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException e) {
            Log.log(Log.LOG.ERROR, "Can't open " + uri + ": " + e);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            // The internal error listener is called directly, so an open failure reaches the
            // caller's listener the same way as a playback error.
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            // targetState is kept, so a player reopened for a new surface resumes playing if play
            // was the last request.
            currentState = STATE_IDLE;
        }
    }

    /**** PLAYBACK ****/

    private boolean isInPlaybackState() {
        // PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED count as playback states.
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE && currentState != STATE_PREPARING;
    }

    public void start() {
        if (mediaPlayer == null && uri != null) {
            // Reopens after stopPlayback.
            openVideo();
        }
        // Just after a reopen the state is PREPARING, so this is skipped, and the target set below
        // makes onPrepared start playback.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    public void pause() {
        // Pausing during preparation only changes the target, so playback does not begin once the
        // player is prepared.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    public void stopPlayback() {
        release();
        // IDLE keeps a player that a new surface reopens from starting playback by itself.
        targetState = STATE_IDLE;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            // Kept until onPrepared, which replays it.
            seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public boolean canPause() {
        return isInPlaybackState();
    }

    public int getCurrentPosition() {
        // Reads 0 while preparing, idle or in error.
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        if (isInPlaybackState()) {
            // Otherwise the speed is only stored and onPrepared applies it.
            LippUtils.Media.setMediaPlayerSpeed(mediaPlayer, speed);
        }
    }

    /**** PLAYER CALLBACKS ****/

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            currentState = STATE_PREPARED;
            // At 1 the player's default rate is left untouched.
            if (speed != 1f) {
                LippUtils.Media.setMediaPlayerSpeed(mp, speed);
            }
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            if (seekWhenPrepared != 0) {
                // The state is PREPARED by now, so seekTo seeks at once and clears the pending
                // value.
                seekTo(seekWhenPrepared);
            }
            if (targetState == STATE_PLAYING) {
                // start finds the player prepared and starts it, setting the state to PLAYING.
                start();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // PLAYBACK_COMPLETED is still a playback state, so a later start plays the video
            // again.
            currentState = STATE_PLAYBACK_COMPLETED;
            targetState = STATE_PLAYBACK_COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    /**
     * Returning false lets the MediaPlayer call the completion listener, as MediaPlayer does.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.log(Log.LOG.ERROR, "Playback error " + what + "/" + extra);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            // With no outer listener, or one returning false, the completion callback runs next
            // and the state ends as PLAYBACK_COMPLETED rather than ERROR.
            return onErrorListener != null && onErrorListener.onError(mp, what, extra);
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = width;
            videoHeight = height;
            updateTransform();
        }
    };

    /**** SURFACE ****/

    /**
     * Scales the texture so that the video fills the view without distortion (centre crop).
     */
    private void updateTransform() {
        // Skipped until both sizes are known, which also avoids dividing by zero.
        if (videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 1080x1920 view showing 1920x1080 video gives a scale of max(0.5625, 1.778) =
        // 1.778. The x factor is 1.778 * 1920 / 1080 = 3.16 and the y factor is 1.0, so the
        // stretched texture is widened about the centre and the sides are cut off.
        final float scale = Math.max((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
        final Matrix matrix = new Matrix();
        matrix.setScale(scale * videoWidth / getWidth(), scale * videoHeight / getHeight(), getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resized view needs a new crop matrix.
        updateTransform();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new Surface is wrapped around each texture that becomes available.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            // A live player just switches to the new surface without being reopened.
            mediaPlayer.setSurface(surface);
        } else if (uri != null) {
            // The player was released with the previous surface or by stopPlayback.
            openVideo();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is released before the surface it draws to.
        release();
        surface.release();
        surface = null;
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}

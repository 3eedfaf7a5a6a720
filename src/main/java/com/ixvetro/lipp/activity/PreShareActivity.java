/*
 * The step after recording: plays the mixed lipp, shares it, or publishes it (a PendingLipp that
 * the upload service sends) and then returns to the recorder's caller through result 5, which
 * shows the channels tab with the pending upload.
 */
package com.ixvetro.lipp.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.PendingLipp;

public class PreShareActivity extends BaseAppbarActivity implements View.OnClickListener {

    /**
     * Extra key, the simple class name; newIntent writes the lipp under it and onCreate reads it
     * back.
     */
    private static final String ARG_LIPP = Lipp.class.getSimpleName();

    private Lipp lipp;
    private VideoView videoView;

    public static Intent newIntent(Context context, Lipp lipp) {
        Intent intent = new Intent(context, PreShareActivity.class);
        intent.putExtra(ARG_LIPP, lipp);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_share);

        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.pre_share_title);
        // The default result, so leaving by back or up reports a cancel. Only publishing replaces
        // it.
        setResult(RESULT_CANCELED);

        lipp = (Lipp) getIntent().getSerializableExtra(ARG_LIPP);
        // With no lipp in the intent there is nothing to play or publish, so the screen closes
        // with the cancel result set above.
        if (lipp == null) {
            finish();
            return;
        }

        findViewById(R.id.pre_share_bt_share).setOnClickListener(this);
        findViewById(R.id.pre_share_bt_publish).setOnClickListener(this);

        videoView = findViewById(R.id.pre_share_video);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set once the player is prepared, so the preview repeats until onPause
                // stops it.
                mp.setLooping(true);
            }
        });
        videoView.setVideoPath(lipp.mixedVideo.getPath());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // videoView stays null when onCreate returned early without a lipp.
        if (videoView != null) {
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        if (videoView != null) {
            // Pauses before super.onPause so playback stops while the screen is still attached.
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pre_share_bt_share:
                // Sharing leaves this screen open and its result unchanged.
                LauncherActivity.goToShareLipp(this, lipp);
                break;

            case R.id.pre_share_bt_publish:
                // Publishing builds a PendingLipp and hands it to the upload service. It then
                // reports RESULT_PUBLISHED, which RecordActivity receives, passes to its own
                // caller and acts on by finishing.
                PendingLipp pendingLipp = PendingLipp.newInstance(this, lipp);
                LippApplication.startLippUploadIntentService(this, pendingLipp);
                setResult(RecordActivity.RESULT_PUBLISHED);
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish() so closing uses these animations.
        overridePendingTransition(R.anim.scale_in, R.anim.full_slide_right_out);
    }
}

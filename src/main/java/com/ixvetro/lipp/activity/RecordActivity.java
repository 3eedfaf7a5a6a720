/*
 * The recorder: plays the video to lipp on (a Lippable, or a CloudLippVideo from a push) in the
 * VideoHolder and edits the app's current lipp through the tabs of the InteractionsHolder (voice,
 * music, text, stickers, speed). Next draws the text/stickers layer, mixes the lipp and opens the
 * pre-share step; when that step publishes (result 5) the recorder hands 5 to its caller. Results:
 * 2 the video could not be loaded, 3 the lipp could not be made, 4 the video is too long.
 */
package com.ixvetro.lipp.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.LippAudioRecord;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.holder.record.ContentsHolder;
import com.ixvetro.lipp.activity.holder.record.ContentsListener;
import com.ixvetro.lipp.activity.holder.record.InteractionsHolder;
import com.ixvetro.lipp.activity.holder.record.VideoHolder;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.Lippable;
import com.ixvetro.lipp.utils.media.GenerateLayerImageTask;
import com.ixvetro.lipp.utils.media.MixLippTask;
import com.qualavel.android.FMODAPI;

/**
 * The listeners wire the parts together: ContentsListener carries tab changes to the video,
 * RecorderVideoStateListener carries video state back to the tabs, and the two task listeners
 * chain the export.
 */
public class RecordActivity extends BaseActivity implements ContentsListener, VideoHolder.RecorderVideoStateListener,
        View.OnClickListener, GenerateLayerImageTask.GenerateLayerImageListener, MixLippTask.MixLippListener {

    /**
     * Longest voice and longest video, in ms: the length TrimActivity lets a video keep.
     */
    public static final long LIPP_MAX_DURATION = 30000;

    /**
     * Result codes for the caller. Every path that sets one of these also finishes the activity.
     */
    public static final int RESULT_VIDEO_ERROR = 2;
    public static final int RESULT_LIPP_VIDEO_ERROR = 3;
    public static final int RESULT_VIDEO_DURATION_ERROR = 4;
    public static final int RESULT_PUBLISHED = 5;

    /**
     * Public request codes, unlike the two below. onActivityResult turns their RESULT_OK into
     * calls on the interactions holder.
     */
    public static final int REQUEST_MUSIC = 45;
    public static final int REQUEST_TEXT = 46;
    private static final int REQUEST_PRE_SHARE = 47;
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 12;

    /**
     * The app-wide current lipp, shared with VideoHolder and both tasks. It is edited in place and
     * reset only when the activity finishes.
     */
    private Lipp lipp;
    /**
     * Null when the microphone permission is refused or no recorder config is found;
     * getLippAudioRecord returns it as is, null included.
     */
    private LippAudioRecord lippAudioRecord;
    private InteractionsHolder interactionsHolder;
    private VideoHolder videoHolder;
    /**
     * Each task is held only while it runs and is set back to null in its callback, so onDestroy
     * cancels only the work still in flight.
     */
    private GenerateLayerImageTask generateLayerImageTask;
    private MixLippTask mixLippTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        // Paired with FMODAPI.release in onDestroy. It runs before the early return below, so a
        // screen that closes at once still releases what it initialised.
        FMODAPI.init(getApplicationContext());
        // The default result, so leaving by back reports a cancel.
        setResult(RESULT_CANCELED);

        // The video comes in one of two extras: a Lippable under its class name, or else a
        // CloudLippVideo under its own class name.
        Lippable lippable = (Lippable) getIntent().getSerializableExtra(Lippable.class.getName());
        if (lippable == null) {
            lippable = (CloudLippVideo) getIntent().getSerializableExtra(CloudLippVideo.class.getName());
        }
        // Neither extra is present, so the caller gets RESULT_VIDEO_ERROR.
        if (lippable == null) {
            setResult(RESULT_VIDEO_ERROR);
            finish();
            return;
        }

        lipp = LippApplication.getInstance(this).getCurrentLipp();

        findViewById(R.id.record_bt_back).setOnClickListener(this);
        findViewById(R.id.record_bt_next).setOnClickListener(this);

        // Built before the audio setup below, because initAudioRecord and the permission callback
        // both set its record tab.
        interactionsHolder = new InteractionsHolder(this, this,
                findViewById(R.id.record_tabs),
                findViewById(R.id.record_content),
                findViewById(R.id.record_actions));
        videoHolder = new VideoHolder(this, findViewById(R.id.record_video_square));
        videoHolder.setLippAndLippable(lipp, lippable);

        // With the permission already held, audio is set up at once; otherwise setup waits for the
        // answer in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            initAudioRecord();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSIONS_REQUEST_RECORD_AUDIO);
        }
    }

    /**
     * Reached from onCreate when the permission is held, or from the grant callback. If no config
     * is found even after searching, lippAudioRecord stays null and the record tab's visibility is
     * left as it was.
     */
    private void initAudioRecord() {
        // Without the permission the recorder config may not have been found yet
        if (!LippAudioRecord.hasFoundConfig()) {
            LippAudioRecord.findAudioRecord();
        }
        if (LippAudioRecord.hasFoundConfig()) {
            lippAudioRecord = new LippAudioRecord(this, null);
            interactionsHolder.setRecordTabVisibility(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initAudioRecord();
            } else {
                // A refusal only hides the record tab; the other tabs and the video stay usable.
                interactionsHolder.setRecordTabVisibility(false);
            }
        }
    }

    public LippAudioRecord getLippAudioRecord() {
        return lippAudioRecord;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // videoHolder is null when onCreate returned early without a video.
        if (videoHolder != null) {
            videoHolder.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Both holders are set together in onCreate after the video check, so testing one covers
        // the other.
        if (interactionsHolder != null) {
            interactionsHolder.onPause();
            videoHolder.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (generateLayerImageTask != null) {
            generateLayerImageTask.cancel(true);
        }
        if (mixLippTask != null) {
            mixLippTask.cancel(true);
        }
        if (videoHolder != null) {
            videoHolder.onFinish();
        }
        if (lippAudioRecord != null) {
            lippAudioRecord.clearAndRelease();
        }
        // The next lipp starts empty (hashtags added before a recording stay until it ends)
        if (isFinishing() && lipp != null) {
            lipp.reset();
        }
        FMODAPI.release();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.half_slide_right_in, R.anim.full_slide_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_MUSIC:
                if (resultCode == RESULT_OK) {
                    // The pick is read from lipp.localMusic on the shared current lipp, not from
                    // data.
                    interactionsHolder.onLocalMusicSelect(lipp.localMusic);
                }
                break;

            case REQUEST_TEXT:
                if (resultCode == RESULT_OK) {
                    interactionsHolder.onTextChanged();
                }
                break;

            // Any other result from pre-share, such as going back, leaves the recorder open for
            // more edits.
            case REQUEST_PRE_SHARE:
                if (resultCode == RESULT_PUBLISHED) {
                    setResult(RESULT_PUBLISHED);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.record_bt_back:
                onBackPressed();
                break;

            case R.id.record_bt_next:
                export();
                break;

            default:
                // a tab was chosen
                videoHolder.stop();
                break;
        }
    }

    /**
     * Stops playback and shows loading, then runs one or two background steps.
     * GenerateLayerImageTask runs first only when the lipp has text or stickers, then MixLippTask;
     * every path ends in onMixLippEnd, which clears the loading.
     */
    private void export() {
        videoHolder.stop();
        setLoading(true);
        if (lipp.hasText() || lipp.hasStickers()) {
            // The text and stickers layer is drawn from the lipp layer view that VideoHolder shows
            // over the video.
            generateLayerImageTask = new GenerateLayerImageTask(this, videoHolder.getLippLayerView(), lipp);
            generateLayerImageTask.execute();
        } else {
            mix();
        }
    }

    private void mix() {
        mixLippTask = new MixLippTask(this, this, lipp);
        mixLippTask.execute();
    }

    /**
     * A failed layer image skips the mix and goes straight to the failure branch of onMixLippEnd,
     * ending with RESULT_LIPP_VIDEO_ERROR.
     */
    @Override
    public void onGenerateLayerImageEnd(boolean success) {
        generateLayerImageTask = null;
        if (success) {
            mix();
        } else {
            onMixLippEnd(false);
        }
    }

    @Override
    public void onMixLippEnd(boolean hasSuccess) {
        mixLippTask = null;
        setLoading(false);
        if (hasSuccess) {
            // The mixed lipp opens PreShareActivity for a result, with the recorder kept below it.
            LauncherActivity.goToPreShareLipp(this, lipp, REQUEST_PRE_SHARE);
        } else {
            setResult(RESULT_LIPP_VIDEO_ERROR);
            finish();
        }
    }

    /******************************************************************************************
     * ContentsListener: the tabs' changes go to the video
     ******************************************************************************************/

    @Override
    public void onContentStateChange(int tab, int state) {
        // Only record and music state changes are forwarded; state changes from other tabs are
        // dropped.
        switch (tab) {
            case ContentsHolder.TAB_RECORD:
                videoHolder.onRecordStateChanged(state);
                break;

            case ContentsHolder.TAB_MUSIC:
                videoHolder.onMusicStateChanged(state);
                break;
        }
    }

    @Override
    public void onContentAction(int tab, int state, int action) {
        // The record tab has no case here, so its actions are ignored.
        switch (tab) {
            case ContentsHolder.TAB_MUSIC:
                videoHolder.onMusicAction(state, action);
                break;

            case ContentsHolder.TAB_TEXT:
                videoHolder.onTextAction(state, action);
                break;

            case ContentsHolder.TAB_STICKERS:
                videoHolder.onStickerAction(state, action);
                break;

            case ContentsHolder.TAB_SPEED:
                videoHolder.onSpeedAction(state, action);
                break;
        }
    }

    /******************************************************************************************
     * RecorderVideoStateListener: the video's state goes to the tabs
     ******************************************************************************************/

    @Override
    public void onRecorderVideoStateChanged(int state, int duration) {
        // States other than these three are ignored.
        switch (state) {
            case STATE_ERROR:
                setResult(RESULT_VIDEO_ERROR);
                finish();
                break;

            case STATE_DOWNLOADED:
                interactionsHolder.refreshViews();
                break;

            case STATE_PREPARED:
                // whole seconds, so a 30 s trim that ends a few ms long still passes
                if (duration <= 0 || duration / 1000 > LIPP_MAX_DURATION / 1000) {
                    setResult(RESULT_VIDEO_DURATION_ERROR);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onRecorderVideoProgressChanged(int time) {
        // Each playback time goes to the tabs so they can follow the video.
        interactionsHolder.setVideoProgress(time);
    }

    @Override
    public void onRecorderVideoAction(int action) {
        // a deleted sticker is already out of the lipp: no tab shows stickers
    }
}

/*
 * Lets the user share or save a finished video, given either a local lipp or a cloud lipp in the
 * intent extras. The newIntent factories put one model in the extras, and onCreate reads it back
 * and closes the screen if neither is present. Each share or save button first calls saveToPublic,
 * which copies the video into a public video folder once and reports the action to the server or
 * the Parse installation. onClick then hands the cached copy to the chosen target and logs a share
 * stat event, which also enables the done button.
 */
package com.ixvetro.lipp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.utils.FacebookUtils;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.ixvetro.lipp.utils.checker.AppRateChecker;
import com.parse.ParseInstallation;

import java.io.File;
import java.util.Date;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys are the simple class names, so the factories and onCreate always agree on them
     * even if a model class is renamed.
     */
    private static final String ARG_LIPP = Lipp.class.getSimpleName();
    private static final String ARG_CLOUDLIPP = CloudLipp.class.getSimpleName();
    private static final String ARG_SOURCE = LippService.Source.class.getSimpleName();

    /**
     * At most one of cloudLipp and lipp is set, depending on which extra the intent carried;
     * isCloudLipp chooses between them everywhere below.
     */
    private CloudLipp cloudLipp;
    private Lipp lipp;
    private LippService.Source source;
    private Button doneButton;
    /**
     * Public copy of the video, created by the first saveToPublic call and reused by every later
     * button; it stays null if the copy failed.
     */
    private File publicFileToShare;

    /**
     * Cloud lipps also carry a source, which getFrom turns into the stat "from" value.
     */
    public static Intent newIntent(Context context, CloudLipp cloudLipp, LippService.Source source) {
        Intent shareIntent = new Intent(context, ShareActivity.class);
        shareIntent.putExtra(ARG_CLOUDLIPP, cloudLipp);
        shareIntent.putExtra(ARG_SOURCE, source);
        return shareIntent;
    }

    /**
     * No source is stored for local lipps because their stats always report the record origin.
     */
    public static Intent newIntent(Context context, Lipp lipp) {
        Intent shareIntent = new Intent(context, ShareActivity.class);
        shareIntent.putExtra(ARG_LIPP, lipp);
        return shareIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        findViewById(R.id.share_instagram).setOnClickListener(this);
        findViewById(R.id.share_messenger).setOnClickListener(this);
        findViewById(R.id.share_facebook).setOnClickListener(this);
        findViewById(R.id.share_whatsapp).setOnClickListener(this);
        findViewById(R.id.share_wechat).setOnClickListener(this);
        findViewById(R.id.share_youtube).setOnClickListener(this);
        findViewById(R.id.share_line).setOnClickListener(this);
        findViewById(R.id.share_save).setOnClickListener(this);
        findViewById(R.id.share_more).setOnClickListener(this);

        doneButton = findViewById(R.id.share_done);
        doneButton.setOnClickListener(this);

        // The cloud extra wins when both are present, and source is read only together with it.
        if (getIntent().hasExtra(ARG_CLOUDLIPP)) {
            cloudLipp = (CloudLipp) getIntent().getSerializableExtra(ARG_CLOUDLIPP);
            source = (LippService.Source) getIntent().getSerializableExtra(ARG_SOURCE);
        } else if (getIntent().hasExtra(ARG_LIPP)) {
            lipp = (Lipp) getIntent().getSerializableExtra(ARG_LIPP);
        }
        // Without either model there is nothing to share, so the screen closes at once.
        if (cloudLipp == null && lipp == null) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Stays 0 only for the done button, which skips the stat block below; every share or save
        // case sets a positive string resource id.
        int type = 0;
        switch (v.getId()) {
            case R.id.share_instagram: {
                type = R.string.stat_param_value_type_instagram;
                // Instagram still goes through saveToPublic for the public copy and the report,
                // but the actual share uses model-specific helpers instead of the cached file.
                saveToPublic(true);
                if (isCloudLipp()) {
                    LippUtils.Share.shareCloudLippToInstagram(this, cloudLipp);
                } else {
                    LippUtils.Share.shareLippToInstagram(this, lipp);
                }
                break;
            }
            case R.id.share_messenger: {
                type = R.string.stat_param_value_type_messenger;

                saveToPublic(true);
                // Sent as mp4; the file is null here if the public copy could not be made.
                FacebookUtils.shareOnMessenger(this, publicFileToShare, "video/mp4");
                break;
            }
            case R.id.share_facebook: {
                type = R.string.stat_param_value_type_facebook;

                saveToPublic(true);
                // This case and the ones after it each send the same cached public file to a fixed
                // app package.
                LippUtils.Share.shareVideoToPackage(this, publicFileToShare, "com.facebook.katana");
                break;
            }
            case R.id.share_whatsapp: {
                type = R.string.stat_param_value_type_whatsapp;

                saveToPublic(true);
                LippUtils.Share.shareVideoToPackage(this, publicFileToShare, "com.whatsapp");
                break;
            }
            case R.id.share_wechat: {
                type = R.string.stat_param_value_type_wechat;

                saveToPublic(true);
                LippUtils.Share.shareVideoToPackage(this, publicFileToShare, "com.tencent.mm");
                break;
            }
            case R.id.share_youtube: {
                type = R.string.stat_param_value_type_youtube;

                saveToPublic(true);
                LippUtils.Share.shareVideoToPackage(this, publicFileToShare, "com.google.android.youtube");
                break;
            }
            case R.id.share_line: {
                type = R.string.stat_param_value_type_line;

                saveToPublic(true);
                LippUtils.Share.shareVideoToPackage(this, publicFileToShare, "jp.naver.line.android");
                break;
            }
            case R.id.share_save: {
                type = R.string.stat_param_value_type_save;

                // false marks a save, so a local lipp increments the save counter and skips the
                // last-share date, the rating flag and the upload.
                saveToPublic(false);
                // Success is judged only by whether a public copy exists, so a save after an
                // earlier share reports success from the cached copy.
                if (publicFileToShare != null) {
                    showSnackBar(R.string.lipp_save_success);
                } else {
                    showSnackBar(R.string.lipp_save_fail);
                }
                break;
            }
            case R.id.share_more: {
                type = R.string.stat_param_value_type_other;

                saveToPublic(true);
                LippUtils.Share.shareFile(this, publicFileToShare);
                break;
            }
            case R.id.share_done: {
                // Done has its own event with no properties and never reaches the share tracking
                // below.
                LippApplication.track(this, R.string.stat_event_share_done);
                finish();
                break;
            }
        }
        // Every share or save tap logs one event, so pressing the same target twice is counted
        // twice.
        if (type > 0) {
            StatPropertiesHelper statProps = new StatPropertiesHelper(this);

            // Local lipps report their edit details and always come from record; cloud lipps
            // report only the origin derived from source.
            if (lipp != null) {
                statProps.videoId(lipp.lippable.getId());
                statProps.voice(lipp.hasVoice());
                statProps.voices(lipp.getOriginalVoiceKeys().size());
                statProps.music(lipp.hasMusic());
                statProps.text(lipp.hasText());
                statProps.filter(lipp.hasFilter());
                statProps.tags(lipp.getHashtagCount());
                statProps.speed(lipp.getSpeed());
                statProps.speedType(lipp.getSpeedType());
                statProps.stickers(lipp.getStickerCount());
                statProps.from(R.string.stat_param_value_from_record);
            } else {
                statProps.from(getFrom());
            }
            statProps.type(type);
            LippApplication.track(this, R.string.stat_event_share_share, statProps.build());

            doneButton.setEnabled(true);
        }
    }

    /**
     * The copy is made only on the first call, but the reporting below runs on every call, so each
     * tap is reported separately.
     */
    private void saveToPublic(boolean toShare) {
        if (publicFileToShare == null) {
            if (isCloudLipp()) {
                // For cloud lipps, the best quality already in the local cache is the one copied.
                publicFileToShare = LippUtils.Share.saveVideoFileToPublicVideoFolder(
                        this,
                        cloudLipp.getLocalVideoForQuality(
                                this,
                                cloudLipp.getBestQualityInCache(this)));
            } else {
                publicFileToShare = LippUtils.Share.saveLippToPublicVideoFolder(this, lipp);
            }
        }

        // Cloud lipps are reported to the server only when online, and toShare has no effect on
        // this path.
        if (isCloudLipp()) {
            if (LippUtils.Device.isConnected(this)) {
                ServicesManager.getInstance(this).lippService_CloudLippShare(LippUser.load(this), cloudLipp, null);
            }
        } else {
            // Both the counter increment and the last-share date are persisted by the single
            // saveInBackground call at the end.
            ParseInstallation.getCurrentInstallation().increment(toShare ? "shareCloudLipp" : "save");
            if (toShare) {
                ParseInstallation.getCurrentInstallation().put("lastShare", new Date());
                AppRateChecker.setShareAsDone(this);
                if (LippUtils.Device.isConnected(this)) {
                    // Only a local share made while online requests the upload of the lipp's
                    // video; the callback is null, so the outcome is not observed here.
                    ServicesManager.getInstance(this).lippService_CloudLippVideoUp(lipp.lippable.getId(), null);
                }
            }
            ParseInstallation.getCurrentInstallation().saveInBackground();
        }
    }

    private boolean isCloudLipp() {
        return cloudLipp != null;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_down_out);
    }

    /**
     * Used only for cloud lipps, whose source was read together with the cloud extra in onCreate.
     */
    private String getFrom() {
        return getString(source.getFromResId());
    }
}

/*
 * Full-screen player that steps through lippables one tap at a time. Each newIntent factory puts
 * one kind of input in the extras: a channel or a channel link, a list of cloud lipp videos, a
 * list of cloud lipps, a user, or a single cloud lipp id. init picks the matching
 * LippablesAdapterHolder, which owns the playlist. The activity drives that holder: a tap on the
 * video area advances, the menu reports or deletes the current item, and the use-video button
 * returns a video to the caller. Results go back through setResult, and finish adds a deleted flag
 * when any delete succeeded.
 */
package com.ixvetro.lipp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.CloudChannelAdapterHolder;
import com.ixvetro.lipp.activity.adapter.CloudLippVideosAdapterHolder;
import com.ixvetro.lipp.activity.adapter.CloudLippsAdapterHolder;
import com.ixvetro.lipp.activity.adapter.CloudUserCloudLippsAdapterHolder;
import com.ixvetro.lipp.activity.adapter.LippablesAdapterHolder;
import com.ixvetro.lipp.core.model.CloudChannel;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.Lippable;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudLippLippServiceResponse;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.ReportUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.commit451.elasticdragdismisslayout.ElasticDragDismissFrameLayout;
import com.commit451.elasticdragdismisslayout.ElasticDragDismissListener;

import java.util.ArrayList;

public class TVActivity extends BaseAppbarActivity implements View.OnClickListener, BaseActivity.LoadingListener, ElasticDragDismissListener {

    /**
     * Keys come from class simple names; the "s" and "-start" suffixes keep the list and start-id
     * keys apart from the single-item keys.
     */
    private static final String EXTRA_CHANNEL = CloudChannel.class.getSimpleName();
    private static final String EXTRA_CLOUDLIPPVIDEOS = CloudLippVideo.class.getSimpleName() + "s";
    private static final String EXTRA_START_CLOUDLIPPVIDEO_ID = CloudLippVideo.class.getSimpleName() + "-start";
    private static final String EXTRA_CLOUDLIPPS = CloudLipp.class.getSimpleName() + "s";
    private static final String EXTRA_START_CLOUDLIPP_ID = CloudLipp.class.getSimpleName() + "-start";
    private static final String EXTRA_CLOUDLIPPUSER = CloudUser.class.getSimpleName();
    private static final String EXTRA_CLOUDLIPP_ID = CloudLipp.class.getSimpleName();
    private static final String EXTRA_SOURCE = LippService.Source.class.getSimpleName();

    /**
     * Result keys for the caller; the deleted flag is added by finish, not at the moment of
     * deletion.
     */
    public static final String RESULT_EXTRA_CLOUDLIPPVIDEO = CloudLippVideo.class.getSimpleName();
    public static final String RESULT_EXTRA_CLOUDLIPP_DELETED = CloudLipp.class.getSimpleName() + ":deleted";

    /**
     * Transition name given to the video area so a caller's shared element can animate into it.
     */
    public static final String TRANSITION_VIDEO_AREA = "transition:TVVideoArea";

    /**
     * RESULT_ERROR is returned when init finds no known extra; RESULT_USE_VIDEO carries a chosen
     * video under RESULT_EXTRA_CLOUDLIPPVIDEO.
     */
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_USE_VIDEO = 2;
    private ElasticDragDismissFrameLayout elasticDragDismissFrameLayout;

    public static Intent newIntent(Context context, CloudChannel cloudChannel) {
        Intent intent = new Intent(context, TVActivity.class);
        intent.putExtra(EXTRA_CHANNEL, cloudChannel);
        return intent;
    }

    /**
     * Wraps a bare link in a new CloudChannel with only the link set, so it follows the normal
     * channel path.
     */
    public static Intent newIntent(Context context, String cloudChannelLink) {
        CloudChannel cloudChannel = new CloudChannel();
        cloudChannel.setLink(cloudChannelLink);
        return newIntent(context, cloudChannel);
    }

    public static Intent newIntent(Context context, ArrayList<CloudLippVideo> cloudLippVideos, String startCloudLippVideoId, LippService.Source source) {
        Intent intent = new Intent(context, TVActivity.class);
        intent.putExtra(EXTRA_CLOUDLIPPVIDEOS, cloudLippVideos);
        intent.putExtra(EXTRA_START_CLOUDLIPPVIDEO_ID, startCloudLippVideoId);
        intent.putExtra(EXTRA_SOURCE, source);
        return intent;
    }

    public static Intent newIntentCloudLipps(Context context, ArrayList<CloudLipp> cloudLipps, String startCloudLippId, LippService.Source source) {
        Intent intent = new Intent(context, TVActivity.class);
        intent.putExtra(EXTRA_CLOUDLIPPS, cloudLipps);
        intent.putExtra(EXTRA_START_CLOUDLIPP_ID, startCloudLippId);
        intent.putExtra(EXTRA_SOURCE, source);
        return intent;
    }

    public static Intent newIntent(Context context, CloudUser cloudUser, LippService.Source source) {
        Intent intent = new Intent(context, TVActivity.class);
        intent.putExtra(EXTRA_CLOUDLIPPUSER, cloudUser);
        intent.putExtra(EXTRA_SOURCE, source);
        return intent;
    }

    public static Intent newIntent(Context context, String cloudLippId, LippService.Source source) {
        Intent intent = new Intent(context, TVActivity.class);
        intent.putExtra(EXTRA_CLOUDLIPP_ID, cloudLippId);
        intent.putExtra(EXTRA_SOURCE, source);
        return intent;
    }

    /**
     * Set once by init, and every later lifecycle and click method calls into it.
     */
    private LippablesAdapterHolder manager;
    /**
     * On success this marks a deletion and simulates a tap on the video area, which moves past the
     * deleted item or finishes when none remain; on failure the shared error handler takes over.
     */
    private LippService.CloudLippListener deleteListener = new LippService.CloudLippListener() {
        @Override
        public void onCloudLippEnd(CloudLippLippServiceResponse response, Exception error) {
            setLoading(false);
            if (error == null) {
                anyLippDeleted = true;
                findViewById(R.id.tv_video_area).performClick();
            } else {
                ServicesManager.getInstance(TVActivity.this).handleLippServiceError(TVActivity.this, error);
            }
        }
    };
    /**
     * Once true, finish adds the deleted flag to whatever result is already set.
     */
    private boolean anyLippDeleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv);
        actionBar.setDisplayHomeAsUpEnabled(true);

        View videoArea = findViewById(R.id.tv_video_area);
        videoArea.setOnClickListener(this);
        findViewById(R.id.tv_bt_use_video).setOnClickListener(this);

        findViewById(R.id.tv_empty_bt_back).setOnClickListener(this);
        ViewCompat.setTransitionName(videoArea, TRANSITION_VIDEO_AREA);

        ((Animatable) ((ImageView) findViewById(R.id.tv_empty_gif)).getDrawable()).start();

        // Loading stays on while the holder fills the container view it is given.
        if (init()) {
            setLoading(true, this);
            manager.initialize(findViewById(R.id.tv_container));
            // Canceled stays in place if the user leaves by back or up before any other outcome.
            setResult(RESULT_CANCELED);
            LippApplication.track(getApplicationContext(), R.string.stat_event_tv_open, new StatPropertiesHelper(getApplicationContext())
                    .from(manager.getSource().getFromResId())
                    .build());
        } else {
            // No known extra was found, so the caller gets an error result and the screen closes.
            setResult(RESULT_ERROR);
            finish();
        }

        // Looked up after init, so it is also set on the error path before onResume adds the drag
        // listener.
        elasticDragDismissFrameLayout = findViewById(R.id.tv_container);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drag listener is active only while the activity is resumed; onPause removes it.
        elasticDragDismissFrameLayout.addListener(this);
    }

    @Override
    protected void onPause() {
        // The holder prepares only when the activity is really finishing, not on every pause.
        if (isFinishing()) {
            manager.prepareForFinish();
        }
        elasticDragDismissFrameLayout.removeListener(this);
        super.onPause();
    }

    private boolean init() {
        // Extras are checked in a fixed order and the first one present wins; for example, an
        // intent with both a channel and a user plays the channel.
        boolean handled = false;

        if (getIntent().hasExtra(EXTRA_CHANNEL)) {
            CloudChannel cloudChannel = (CloudChannel) getIntent().getSerializableExtra(EXTRA_CHANNEL);
            manager = new CloudChannelAdapterHolder(cloudChannel);
            handled = true;
        } else if (getIntent().hasExtra(EXTRA_CLOUDLIPPVIDEOS)) {
            ArrayList<CloudLippVideo> cloudLippVideos = (ArrayList<CloudLippVideo>) getIntent().getSerializableExtra(EXTRA_CLOUDLIPPVIDEOS);
            String startVideoId = getIntent().getStringExtra(EXTRA_START_CLOUDLIPPVIDEO_ID);
            manager = new CloudLippVideosAdapterHolder(cloudLippVideos, startVideoId, (LippService.Source) getIntent().getSerializableExtra(EXTRA_SOURCE));
            handled = true;
        } else if (getIntent().hasExtra(EXTRA_CLOUDLIPPS)) {
            ArrayList<CloudLipp> cloudLipps = (ArrayList<CloudLipp>) getIntent().getSerializableExtra(EXTRA_CLOUDLIPPS);
            String startLippId = getIntent().getStringExtra(EXTRA_START_CLOUDLIPP_ID);
            manager = new CloudLippsAdapterHolder(cloudLipps, startLippId, (LippService.Source) getIntent().getSerializableExtra(EXTRA_SOURCE));
            handled = true;
        } else if (getIntent().hasExtra(EXTRA_CLOUDLIPPUSER)) {
            manager = new CloudUserCloudLippsAdapterHolder((CloudUser) getIntent().getSerializableExtra(EXTRA_CLOUDLIPPUSER), (LippService.Source) getIntent().getSerializableExtra(EXTRA_SOURCE));
            handled = true;
        } else if (getIntent().hasExtra(EXTRA_CLOUDLIPP_ID)) {
            // Uses the same holder type as the user case, but built from a single cloud lipp id.
            manager = new CloudUserCloudLippsAdapterHolder(getIntent().getStringExtra(EXTRA_CLOUDLIPP_ID), (LippService.Source) getIntent().getSerializableExtra(EXTRA_SOURCE));
            handled = true;
        }

        return handled;
    }

    @Override
    public void finish() {
        // manager is null when init failed, so close tracking is skipped then.
        if (manager != null) {
            LippApplication.track(getApplicationContext(), R.string.stat_event_tv_close, new StatPropertiesHelper(getApplicationContext())
                    .from(manager.getSource().getFromResId())
                    .finished(manager.isReady() && manager.getCurrentLippable() == null && manager.getPreviousLippable() != null)
                    .build());
        }
        if (anyLippDeleted) {
            // Keeps any code and data already set, such as RESULT_USE_VIDEO with its video, and
            // only adds the flag; a new Intent is created when no data was attached.
            Intent data = getResultData();
            int resultCode = getResultCode();
            if (data == null) {
                data = new Intent();
            }
            data.putExtra(RESULT_EXTRA_CLOUDLIPP_DELETED, true);
            setResult(resultCode, data);

        }
        super.finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_down_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_lipptv, menu);
        super.onCreateOptionsMenu(menu);

        // Lets the holder adjust the inflated menu for the current item.
        manager.refreshMenu();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // May be null between items, in which case the report actions do nothing.
        Lippable currentLippable = manager.getCurrentLippable();
        // Report target type: a lipp for cloud lipps, a video otherwise
        switch (item.getItemId()) {
            case R.id.action_report_ip: {
                if (currentLippable != null) {
                    ReportUtils.report(this, currentLippable.getId(), currentLippable instanceof CloudLipp ? ReportUtils.TYPE_LIPP : ReportUtils.TYPE_VIDEO, ReportUtils.REASON_INTELLECTUAL_PROPERTY);
                }
                break;
            }
            case R.id.action_report_sexual: {
                if (currentLippable != null) {
                    ReportUtils.report(this, currentLippable.getId(), currentLippable instanceof CloudLipp ? ReportUtils.TYPE_LIPP : ReportUtils.TYPE_VIDEO, ReportUtils.REASON_SEXUAL_CONTENT);
                }
                break;
            }
            case R.id.action_report_violence_bullying: {
                if (currentLippable != null) {
                    ReportUtils.report(this, currentLippable.getId(), currentLippable instanceof CloudLipp ? ReportUtils.TYPE_LIPP : ReportUtils.TYPE_VIDEO, ReportUtils.REASON_VIOLENCE_BULLYING);
                }
                break;
            }
            case R.id.action_report_other: {
                if (currentLippable != null) {
                    ReportUtils.report(this, currentLippable.getId(), currentLippable instanceof CloudLipp ? ReportUtils.TYPE_LIPP : ReportUtils.TYPE_VIDEO, ReportUtils.REASON_OTHER);
                }
                break;
            }
            case R.id.action_delete: {
                if (LippUtils.Device.isConnected(this)) {
                    // A video is deleted through its best variation; the delete call then casts
                    // the item to CloudLipp and sends its id.
                    if (currentLippable instanceof CloudLippVideo) {
                        currentLippable = ((CloudLippVideo) currentLippable).getBestVariation();
                    } else {
                        currentLippable = (CloudLipp) currentLippable;
                    }
                    // When there is no item to delete, no request is sent and no loading state is
                    // shown.
                    if (currentLippable != null) {
                        setLoading(true, this);
                        ServicesManager.getInstance(this).lippService_CloudLippDelete(((CloudLipp) currentLippable).getId(), deleteListener);
                    }
                } else {
                    showSnackBar(R.string.lipp_network_error);
                }
                break;
            }
        }

        // Unhandled items, including home or up, go to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_video_area: {
                // The holder advances first. If a current item then exists, it is bound. If there
                // is none and the holder is done, playback has ended and the screen closes. If
                // there is none and it is not done, more items are still loading, so the loading
                // state shows.
                manager.goToNextLippable();
                if (manager.getCurrentLippable() == null) {
                    if (manager.isDone()) {
                        Intent data = null;
                        // Channel playback returns the channel under its simple class name, which
                        // is the same key as EXTRA_CHANNEL; other inputs return RESULT_OK with no
                        // data.
                        if (getIntent().hasExtra(EXTRA_CHANNEL)) {
                            data = new Intent();
                            CloudChannel cloudChannel = (CloudChannel) getIntent().getSerializableExtra(EXTRA_CHANNEL);
                            Bundle extras = new Bundle();
                            extras.putSerializable(CloudChannel.class.getSimpleName(), cloudChannel);
                            data.putExtras(extras);
                        }
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        setLoading(true);
                    }
                } else {
                    manager.bindCurrentLippable();
                }
                break;
            }
            case R.id.tv_bt_use_video: {
                // Null when the current item offers no usable video, in which case the tap does
                // nothing.
                CloudLippVideo cloudLippVideo = manager.getUsableCloudLippVideo();
                if (cloudLippVideo != null) {
                    LippApplication.track(TVActivity.this, R.string.stat_event_select_video, new StatPropertiesHelper(TVActivity.this).from(R.string.stat_param_value_from_tv).tvType(manager.getSource().getFromResId()).videoId(cloudLippVideo.getId()).build());
                    Intent intent = new Intent();

                    intent.putExtra(RESULT_EXTRA_CLOUDLIPPVIDEO, cloudLippVideo);
                    setResult(RESULT_USE_VIDEO, intent);
                    finish();
                }
                break;
            }
            case R.id.tv_empty_bt_back: {
                // The back button on the empty state counts as a normal end of playback.
                setResult(RESULT_OK);
                finish();
                break;
            }
        }
    }

    @Override
    public void onLoadingCancelled() {

    }

    /**
     * Drag progress is ignored; only a completed dismiss has an effect.
     */
    @Override
    public void onDrag(float elasticOffset, float elasticOffsetPixels, float rawOffset, float rawOffsetPixels) {

    }

    @Override
    public void onDragDismissed() {
        // Runs the shared-element return transition before finishing, so the overridden finish
        // still adds close tracking and the deleted flag.
        supportFinishAfterTransition();
    }
}

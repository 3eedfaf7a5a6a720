/*
 * One end-to-end Robolectric test of a lipp's life: a voice is recorded over a 3-second local
 * video, the lipp is published from PreShareActivity, the upload service is run by hand, and the
 * finished upload is acknowledged on the home screen. The lipp is then opened from the profile tab
 * through TVActivity into ShareActivity, saved to the Movies folder and sent twice, and the
 * server's share count is polled. sharesOnServer reads that count straight from the service, and
 * nextSent picks the share intents out of the started activities.
 */
package com.ixvetro.lipp.activity;

import static com.ixvetro.lipp.activity.RecorderDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.PendingLipp;
import com.ixvetro.lipp.core.server.LippUploadIntentService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp", shadows = RecorderDevice.Retriever.class)
public class PreShareActivityTest {

    /** The shares the server counted for the lipp. */
    private static int sharesOnServer(String lippId) throws Exception {
        // Reads the whole response body of endpoint + "lipp/" + id and returns result.shares from
        // its JSON; the try block closes the stream.
        try (InputStream in = new URL(app().getString(R.string.service_endpoint) + "lipp/" + lippId).openStream()) {
            return new JSONObject(new String(in.readAllBytes())).getJSONObject("result").getInt("shares");
        }
    }

    private static Intent nextSent() {
        Intent intent;
        // Skips intents naming a component, which start the app's own screens, and returns the
        // first implicit one; if the queue runs out, intent is null and getComponent throws
        // NullPointerException.
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent.getComponent() != null);
        return intent;
    }

    @Test
    public void publishesTheLippThenSharesItFromMyLipps() throws Exception {
        install();
        LippUser me = signUp();
        MainActivity main = home(MainActivity.TAB_CHANNELS);
        LauncherActivity.goToRecorder(main, localVideo(3));
        RecordActivity record = next(RecordActivity.class);
        until(() -> !record.isLoading());
        record.findViewById(R.id.record_button_add_voice).performClick();
        // The record button is held 1200 ms, over the one-second minimum for a voice.
        touch(record.findViewById(R.id.record_bt_record), 5, 5, 5, 1200);
        record.findViewById(R.id.record_bt_next).performClick();
        settle();

        PreShareActivity preShare = next(PreShareActivity.class);
        preShare.findViewById(R.id.pre_share_bt_publish).performClick();
        PendingLipp pending = PendingLipp.getDAO(main).queryForAll().get(0);
        assertEquals(2, pending.audioPaths.size());
        returnTo(record, preShare);
        assertTrue(record.isFinishing());

        // the upload service that publish started mixes the two voices, then uploads
        Intent upload;
        // Robolectric records started services without running them, so the test takes the one
        // carrying the PendingLipp and starts it itself with flags 0 and start id 1.
        do {
            upload = shadowOf(app()).getNextStartedService();
        } while (!upload.hasExtra(PendingLipp.class.getName()));
        Robolectric.buildService(LippUploadIntentService.class, upload).create().startCommand(0, 1);
        until(() -> PendingLipp.getDAO(main).queryForId(pending.id).state == PendingLipp.STATE_SUCCESS);
        assertEquals(3000, duration(new File(pending.getMixedVoicesPath())), 100); // as long as the longest voice
        // Its size is kept now because pressing OK below deletes the file, and the downloaded copy
        // must match it.
        long published = new File(pending.videoMixedPath).length();

        returnTo(main, record);
        until(() -> find(main, R.string.upload_notification_success) != null);
        main.findViewById(R.id.pending_lipp_ok).performClick();
        assertTrue(PendingLipp.getDAO(main).queryForAll().isEmpty());
        assertFalse(new File(pending.videoMixedPath).exists());

        // my lipps, on the profile tab, show it; it opens on the TV screen, whose share button opens ShareActivity
        find(main.getWindow().getDecorView(), main.getString(R.string.menu_home_profile)).performClick();
        until(() -> main.findViewById(R.id.item_lipp_thumbnail) != null);
        tappable(main.findViewById(R.id.item_lipp_thumbnail), false).performClick();
        TVActivity tv = next(TVActivity.class);
        settle();
        tv.findViewById(R.id.tv_bt_share).performClick();
        ShareActivity share = next(ShareActivity.class);
        CloudLipp mine = (CloudLipp) share.getIntent().getSerializableExtra(CloudLipp.class.getSimpleName());
        assertEquals(me.id, mine.author.id);

        assertFalse(share.findViewById(R.id.share_done).isEnabled()); // until something is shared or saved
        share.findViewById(R.id.share_save).performClick();
        assertNotNull(find(share, R.string.lipp_save_success));
        assertTrue(share.findViewById(R.id.share_done).isEnabled());
        // The saved video is the first file in Movies/<app name with spaces as hyphens>, so that
        // folder is expected to hold only this one.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                share.getString(R.string.app_name).replaceAll(" ", "-")).listFiles()[0];
        assertEquals(mine.getLocalVideoForQuality(share, mine.getBestQualityInCache(share)).length(), saved.length());
        assertEquals(published, saved.length()); // the server serves the video as published, its voices mixed in once
        share.findViewById(R.id.share_whatsapp).performClick();
        Intent sent = nextSent();
        // WhatsApp gets an ACTION_SEND aimed at its package, carrying the saved file as the
        // stream.
        assertEquals(Arrays.<Object>asList(Intent.ACTION_SEND, "com.whatsapp", Uri.fromFile(saved)),
                Arrays.<Object>asList(sent.getAction(), sent.getPackage(), (Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)));
        share.findViewById(R.id.share_more).performClick();
        Intent chooser = nextSent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.fromFile(saved), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        // Saving, WhatsApp and more make three share actions; the server's count is polled until
        // it reaches 3.
        until(() -> sharesOnServer(mine.getId()) == 3);
        // With no @After in this class, the test signs out itself.
        Accounts.signOut();
    }
}

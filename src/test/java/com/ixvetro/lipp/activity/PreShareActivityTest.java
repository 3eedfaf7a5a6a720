package com.ixvetro.lipp.activity;

import static com.ixvetro.lipp.activity.RecorderDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.PendingLipp;
import com.ixvetro.lipp.core.server.LippUploadIntentService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudLippsLippServiceResponse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp", shadows = RecorderDevice.Retriever.class)
public class PreShareActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void publishesTheLippWhosePendingRowEndsDoneAndShowsItInMyLipps() throws Exception {
        install();
        LippUser me = signUp();
        MainActivity main = home(MainActivity.TAB_CHANNELS);
        LauncherActivity.goToRecorder(main, localVideo(tmp.getRoot(), 3));
        RecordActivity record = next(RecordActivity.class);
        until(() -> !record.isLoading());
        record.findViewById(R.id.record_button_add_voice).performClick();
        press(record.findViewById(R.id.record_bt_record), 1200);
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
        do {
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!upload.hasExtra(PendingLipp.class.getName()));
        Robolectric.buildService(LippUploadIntentService.class, upload).create().startCommand(0, 1);
        until(() -> PendingLipp.getDAO(main).queryForId(pending.id).state == PendingLipp.STATE_SUCCESS);
        assertEquals(3000, duration(new File(pending.getMixedVoicesPath())), 100); // as long as the longest voice

        returnTo(main, record);
        until(() -> find(main, R.string.upload_notification_success) != null);
        main.findViewById(R.id.pending_lipp_ok).performClick();
        assertTrue(PendingLipp.getDAO(main).queryForAll().isEmpty());
        assertFalse(new File(pending.videoMixedPath).exists());

        find(main.getWindow().getDecorView(), main.getString(R.string.menu_home_profile)).performClick();
        until(() -> main.findViewById(R.id.item_lipp_thumbnail) != null);
        CloudLippsLippServiceResponse[] mine = new CloudLippsLippServiceResponse[1];
        ServicesManager.getInstance(main).lippService_CloudUserCloudLipps(me, me.id, 1, 30, (response, e) -> mine[0] = response);
        until(() -> mine[0] != null);
        assertEquals(1, mine[0].results.size());
        assertTrue(mine[0].results.get(0).url_md.endsWith("-mix.mp4")); // the server got the voices
        signOut();
    }
}

/*
 * Checks the cleaners the application starts in onCreate. The test caches two cloud videos and two
 * cloud lipps, each with its LD file, expires one of each, and makes two pending lipps, of which
 * only one is uploaded. It then calls onCreate again and waits until exactly the expired items and
 * the uploaded lipp are gone, with their rows and files, while the others remain. The helpers
 * fetch models through ServicesManager callbacks and copy the server's file bytes into local
 * paths.
 */
package com.ixvetro.lipp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.PendingLipp;
import com.ixvetro.lipp.core.model.QualitableCloudObject;
import com.ixvetro.lipp.core.server.LippUploadIntentService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.host.TestHost;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LippApplicationTest {

    /**
     * The application instance Robolectric built for this test.
     */
    private final LippApplication app = (LippApplication) RuntimeEnvironment.getApplication();

    /**
     * Runs after each test so the next one starts with no signed-in user.
     */
    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void theCleanersStartedAtLaunchDropExpiredCacheAndUploadedLipps() throws Exception {
        Accounts.signUp("cln");
        CloudLippVideo[] videos = {video("v1"), video("v2")};
        CloudLipp[] lipps = {lipp("l1"), lipp("l2")};
        for (QualitableCloudObject cached : new QualitableCloudObject[]{videos[0], videos[1], lipps[0], lipps[1]}) {
            // Each item gets its LD file, holding the bytes at its LD URL, before its row is
            // saved, so the cache holds both.
            write(cached.getLocalVideoForQuality(app, QualitableCloudObject.Quality.LD), cached.getURLVideoForQuality(QualitableCloudObject.Quality.LD));
            cached.save();
        }
        // time passes for v1 and l1
        CloudLippVideo.getDAO().updateRaw("UPDATE CloudLippVideo SET deleteAt = ? WHERE id = ?", "1", "v1");
        CloudLipp.getDAO().updateRaw("UPDATE CloudLipp SET deleteAt = ? WHERE id = ?", "1", "l1");

        PendingLipp uploaded = pending(videos[0]);
        PendingLipp waiting = pending(videos[1]);
        // Only the first pending lipp is sent through the upload service, with start flags 0 and
        // start id 1.
        Robolectric.buildService(LippUploadIntentService.class, LippUploadIntentService.newIntent(app, uploaded)).create().startCommand(0, 1);
        TestHost.waitFor(() -> PendingLipp.getDAO(app).queryForId(uploaded.id).state == PendingLipp.STATE_SUCCESS);
        // Recorded now because the row, and with it the path, is gone after cleaning.
        File uploadedDir = new File(uploaded.videoMixedPath).getParentFile();
        // Indexes 0 and 1 are the videos and 2 and 3 the lipps, so files[0] and files[2] belong to
        // the expired items.
        File[] files = new File[4];
        for (int i = 0; i < 2; i++) {
            files[i] = videos[i].getLocalVideoForQuality(app, QualitableCloudObject.Quality.LD);
            files[i + 2] = lipps[i].getLocalVideoForQuality(app, QualitableCloudObject.Quality.LD);
        }

        // the app starts again
        app.onCreate();
        // The cleaners finish after onCreate returns, so the test polls until all three rows are
        // gone.
        TestHost.waitFor(() -> CloudLippVideo.load("v1") == null && CloudLipp.load("l1") == null
                && PendingLipp.getDAO(app).queryForId(uploaded.id) == null);
        assertFalse(files[0].exists() || files[2].exists() || uploadedDir.exists());

        // Unexpired items, their files and the pending lipp that was not uploaded must all
        // survive.
        assertNotNull(CloudLippVideo.load("v2"));
        assertNotNull(CloudLipp.load("l2"));
        assertTrue(files[1].exists() && files[3].exists());
        assertNotNull(PendingLipp.getDAO(app).queryForId(waiting.id));
        assertTrue(new File(waiting.videoMixedPath).exists());
    }

    private static CloudLippVideo video(String id) throws Exception {
        CloudLippVideo[] reply = new CloudLippVideo[1];
        // The callback stores the reply in a one-slot array and waitFor polls until it is filled.
        ServicesManager.getInstance(RuntimeEnvironment.getApplication()).lippService_CloudLippVideo(id, (video, e) -> reply[0] = video);
        TestHost.waitFor(() -> reply[0] != null);
        return reply[0];
    }

    private static CloudLipp lipp(String id) throws Exception {
        CloudLipp[] reply = new CloudLipp[1];
        // The lipp is taken from response.result.
        ServicesManager.getInstance(RuntimeEnvironment.getApplication()).lippService_CloudLipp(id, (response, e) -> reply[0] = response.result);
        TestHost.waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /** A lipp made on this video (its exported video the server's own file) and handed to the upload queue. */
    private PendingLipp pending(CloudLippVideo video) throws Exception {
        // Both calls to pending use the app's current lipp, set to the given video each time.
        Lipp lipp = app.getCurrentLipp();
        lipp.setLippable(app, video, QualitableCloudObject.Quality.LD);
        write(lipp.mixedVideo, video.getURLVideoForQuality(QualitableCloudObject.Quality.LD));
        return PendingLipp.newInstance(app, lipp);
    }

    /**
     * Creates the parent directories, then writes the URL's full content; Accounts.bytes closes
     * the input stream.
     */
    private static void write(File file, String url) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Accounts.bytes(new URL(url).openStream()));
        }
    }
}

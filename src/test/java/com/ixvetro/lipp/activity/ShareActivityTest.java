package com.ixvetro.lipp.activity;

import static com.ixvetro.lipp.activity.RecorderDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.PendingLipp;
import com.ixvetro.lipp.core.model.QualitableCloudObject;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.host.TestHost;
import com.ixvetro.lipp.utils.LippUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp", shadows = RecorderDevice.Retriever.class)
public class ShareActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The shares the server stand-in counted for the lipp (it does not send them). */
    private static int sharesOnServer(String lippId) throws Exception {
        Object server = get(TestHost.class, null, "server");
        Object store = get(server.getClass(), server, "store");
        Object lipp = ((Map<?, ?>) get(store.getClass(), store, "lipps")).get(lippId);
        return (Integer) get(lipp.getClass(), lipp, "shares");
    }

    private static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Intent nextSent() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent.getComponent() != null);
        return intent;
    }

    @Test
    public void savesAndSharesMyNewLippWhoseSharesTheServerCounts() throws Exception {
        install();
        signUp();
        // my new lipp, published as LippUploadIntentService does it
        Lipp lipp = LippApplication.getInstance(RuntimeEnvironment.getApplication()).getCurrentLipp();
        lipp.setLippable(RuntimeEnvironment.getApplication(), localVideo(tmp.getRoot(), 3), QualitableCloudObject.Quality.MD);
        LippUtils.Media.copyFile(video(tmp.getRoot(), "mixed.mp4", 3, "480x480"), lipp.mixedVideo);
        ServicesManager.getInstance(RuntimeEnvironment.getApplication())
                .lippService_LippUpload(PendingLipp.newInstance(RuntimeEnvironment.getApplication(), lipp));

        MainActivity main = home(MainActivity.TAB_PROFILE);
        until(() -> main.findViewById(R.id.item_lipp_thumbnail) != null);
        tappable(main.findViewById(R.id.item_lipp_thumbnail), false).performClick();
        TVActivity tv = next(TVActivity.class);
        settle();
        tv.findViewById(R.id.tv_bt_share).performClick();

        ShareActivity share = next(ShareActivity.class);
        CloudLipp mine = (CloudLipp) share.getIntent().getSerializableExtra(CloudLipp.class.getSimpleName());
        share.findViewById(R.id.share_save).performClick();
        assertNotNull(find(share, R.string.lipp_save_success));
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                share.getString(R.string.app_name).replaceAll(" ", "-")).listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(Files.readAllBytes(mine.getLocalVideoForQuality(share, mine.getBestQualityInCache(share)).toPath()),
                Files.readAllBytes(saved[0].toPath()));

        share.findViewById(R.id.share_whatsapp).performClick();
        Intent sent = nextSent();
        assertEquals(Arrays.<Object>asList(Intent.ACTION_SEND, "com.whatsapp", Uri.fromFile(saved[0])),
                Arrays.<Object>asList(sent.getAction(), sent.getPackage(), (Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)));
        share.findViewById(R.id.share_more).performClick();
        Intent chooser = nextSent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.fromFile(saved[0]), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        until(() -> sharesOnServer(mine.getId()) == 3);
        signOut();
    }
}

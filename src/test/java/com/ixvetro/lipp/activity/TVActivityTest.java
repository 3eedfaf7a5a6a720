package com.ixvetro.lipp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.CloudChannel;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.host.TestHost;
import com.ixvetro.lipp.ui.videoview.TextureVideoView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TVActivityTest {

    @After
    public void signOut() {
        Users.signOut();
    }

    private static Map<String, Integer> views(LippUser as, String path) throws Exception {
        Map<String, Integer> views = new HashMap<>();
        for (JsonElement l : Users.call(as, "GET", path, null).getAsJsonObject().getAsJsonObject("result").getAsJsonArray("list")) {
            views.put(l.getAsJsonObject().get("id").getAsString(), l.getAsJsonObject().get("views").getAsInt());
        }
        return views;
    }

    /** Taps through the screen until it closes; gives the number of lipps that played. */
    private static int watchAll(TVActivity tv) throws Exception {
        TextureVideoView video = tv.findViewById(R.id.tv_video);
        int played = 0;
        while (!tv.isFinishing()) {
            TestHost.waitFor(() -> video.isPlaying() || tv.isFinishing());
            if (video.isPlaying()) {
                played++;
                tv.findViewById(R.id.tv_video_area).performClick();
            }
        }
        return played;
    }

    @Test
    public void channelPlaysItsFeedPageAfterPageThenOpensTheNextChannel() throws Exception {
        LippUser author = Users.signUp("tvauthor");
        for (int i = 0; i < 11; i++) {
            Users.publish(author, "v1", "funny");
        }
        LippUser me = Users.signUp("viewer");
        Map<String, Integer> before = views(me, "channel/ch3?count=1000");
        assertTrue(before.size() > 10);
        Users.videosOf("CloudLipp", before.keySet());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
        View root = main.getWindow().getDecorView();
        TestHost.waitFor(() -> !Users.withText(root, "#funny").isEmpty());
        Users.tap(Users.withText(root, "#funny").get(0));
        Intent opened = shadowOf(main).peekNextStartedActivity();
        TVActivity tv = (TVActivity) TestHost.openNext(main);

        assertEquals(before.size(), watchAll(tv));
        Map<String, Integer> after = views(me, "channel/ch3?count=1000");
        for (String id : before.keySet()) {
            assertTrue(id, after.get(id) > before.get(id));
        }

        shadowOf(main).receiveResult(opened, shadowOf(tv).getResultCode(), shadowOf(tv).getResultIntent());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("Movies", ((CloudChannel) next.getSerializableExtra(CloudChannel.class.getSimpleName())).getTitle());
    }
}

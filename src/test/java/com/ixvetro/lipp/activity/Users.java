package com.ixvetro.lipp.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.host.TestHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Test setup: fresh accounts through the app's ServicesManager, server state, screens. */
final class Users {

    private static final OkHttpClient HTTP = new OkHttpClient();

    private Users() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs up a fresh account as the sign-up screen does and keeps it as the signed-in user. */
    static LippUser signUp(String name) throws Exception {
        // the device plays any video the app opens, for one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return Accounts.signUp(name);
    }

    /** A server call made outside the app (setup and checks), as the given user. */
    static JsonObject call(LippUser as, String method, String path, RequestBody body) throws Exception {
        Request.Builder request = new Request.Builder().url("http://localhost:8765/" + path).method(method, body);
        if (as != null) {
            request.header("Authorization", "JWT " + as.lippToken);
        }
        return new JsonParser().parse(HTTP.newCall(request.build()).execute().body().string()).getAsJsonObject();
    }

    static JsonObject result(LippUser as, String path) throws Exception {
        return call(as, "GET", path, null).getAsJsonObject("result");
    }

    static JsonArray results(LippUser as, String path) throws Exception {
        return call(as, "GET", path, null).getAsJsonArray("results");
    }

    static String id(JsonElement item) {
        return item.getAsJsonObject().get("id").getAsString();
    }

    /** Publishes a lipp on a seed video, as the uploader would, and gives its id. */
    static String publish(LippUser author, String origin, String tag) throws Exception {
        RequestBody video = RequestBody.create(MediaType.parse("video/mp4"), new File("stubs/server/media/" + origin + ".mp4"));
        call(author, "PUT", "lipp?origin=" + origin + "&tags[]=" + tag, new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("video", "video.mp4", video).build());
        return id(results(author, "v2/user/" + author.id + "/lipps?count=1").get(0));
    }

    /** The device reads the size of the seed videos (480x480) that the app downloads for these lipps. */
    static void videosOf(Iterable<String> lippIds) {
        for (String id : lippIds) {
            for (String quality : new String[]{"LD", "MD"}) {
                String path = new File(app().getFilesDir(), "CloudLipp/" + id + "/" + quality + ".tmp.mp4").getPath();
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
            }
        }
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // lists start loading 50 ms after they are shown, search fields take their query after 150 ms
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        return screen;
    }

    /** As TestHost.waitFor, letting the clock move on so that screens lay out their changes. */
    static void until(Callable<Boolean> condition) throws Exception {
        TestHost.waitFor(() -> {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    /** Taps the view or its nearest parent that takes taps. */
    static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static boolean shows(Activity screen, String... texts) {
        for (String text : texts) {
            if (withText(screen.getWindow().getDecorView(), text).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    static View row(Activity screen, String text) {
        return withText(screen.getWindow().getDecorView(), text).get(0);
    }

    static List<View> withText(View root, String text) {
        List<View> found = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
                found.add(root);
            }
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(withText(((ViewGroup) root).getChildAt(i), text));
            }
        }
        return found;
    }
}

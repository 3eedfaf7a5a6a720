package com.ixvetro.lipp.activity;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.AuthLippServiceResponse;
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

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Test setup for issue 13: fresh accounts through the app's ServicesManager, server state, views by text. */
final class Users {

    static final String SERVER = "http://localhost:8765/";
    private static final OkHttpClient HTTP = new OkHttpClient();

    private Users() {
    }

    /** Signs up a fresh account as the sign-up screen does and keeps it as the signed-in user. */
    static LippUser signUp(String name) throws Exception {
        TestHost.startServer();
        // the device plays any video the app opens, for one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AuthLippServiceResponse[] auth = new AuthLippServiceResponse[1];
        String username = name + System.nanoTime() % 100000000;
        ServicesManager.getInstance(RuntimeEnvironment.getApplication())
                .lippService_SignupEmail(username + "@example.com", "secret1", username, "en", (response, e) -> auth[0] = response);
        TestHost.waitFor(() -> auth[0] != null);
        auth[0].result.user.save(RuntimeEnvironment.getApplication(), auth[0].result.token, null);
        return LippUser.load(RuntimeEnvironment.getApplication());
    }

    static void signOut() {
        LippUser me = LippUser.load(RuntimeEnvironment.getApplication());
        if (me != null) {
            me.logout(RuntimeEnvironment.getApplication());
        }
    }

    /** A server call made outside the app (setup and checks), as the given user. */
    static JsonElement call(LippUser as, String method, String path, RequestBody body) throws Exception {
        Request.Builder request = new Request.Builder().url(SERVER + path).method(method, body);
        if (as != null) {
            request.header("Authorization", "JWT " + as.lippToken);
        }
        return new JsonParser().parse(HTTP.newCall(request.build()).execute().body().string());
    }

    /** Publishes a lipp on a seed video, as the uploader would, and gives its id. */
    static String publish(LippUser author, String origin, String tag) throws Exception {
        RequestBody video = RequestBody.create(MediaType.parse("video/mp4"), new File("stubs/server/media/" + origin + ".mp4"));
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("video", "video.mp4", video).build();
        call(author, "PUT", "lipp?origin=" + origin + "&tags[]=" + tag, body);
        return call(author, "GET", "v2/user/" + author.id + "/lipps?count=1", null)
                .getAsJsonObject().getAsJsonArray("results").get(0).getAsJsonObject().get("id").getAsString();
    }

    /** The device reads the size of the seed videos (480x480) that the app downloads for these lipps or videos. */
    static void videosOf(String kind, Iterable<String> ids) {
        for (String id : ids) {
            for (String quality : new String[]{"LD", "MD"}) {
                String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), kind + "/" + id + "/" + quality + ".tmp.mp4").getPath();
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
            }
        }
    }

    /** As TestHost.waitFor, letting the clock move on so that screens lay out their changes. */
    static void until(Callable<Boolean> condition) throws Exception {
        TestHost.waitFor(() -> {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    /** Taps the view, or the nearest of its parents that takes taps. */
    static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The visible views of a screen that show the given text. */
    static List<View> withText(View root, String text) {
        List<View> found = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
                found.add(root);
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    found.addAll(withText(((ViewGroup) root).getChildAt(i), text));
                }
            }
        }
        return found;
    }
}

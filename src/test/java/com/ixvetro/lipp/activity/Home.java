package com.ixvetro.lipp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.LocalLippVideo;
import com.ixvetro.lipp.core.model.PendingLipp;
import com.ixvetro.lipp.host.TestHost;
import com.ixvetro.lipp.utils.LippUtils;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test setup (beside Users and Screens): the home screen, server state made elsewhere, Parse Server's config. */
final class Home {

    private Home() {
    }

    /** Signs a fresh account up and opens the app from its icon (or a shortcut's action): the home screen. */
    static MainActivity open(String action) throws Exception {
        if (LippUser.load(RuntimeEnvironment.getApplication()) == null) {
            Users.signUp("home");
        }
        return (MainActivity) Screens.open(action);
    }

    /** Builds the screen that the activity started last, through its whole start, and gives its controller. */
    static ActivityController<? extends Activity> next(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Another account, signed up from another device (the app stays signed in as it was). */
    static LippUser other(String name) throws Exception {
        name = name + System.nanoTime() % 1000000000;
        JsonObject auth = form(null, "auth/signup", "email=" + name + "%40example.com&password=secret1&username=" + name)
                .getAsJsonObject().getAsJsonObject("result");
        LippUser other = new LippUser();
        other.id = auth.getAsJsonObject("user").get("id").getAsString();
        other.username = name;
        other.lippToken = auth.get("token").getAsString();
        return other;
    }

    static JsonElement form(LippUser as, String path, String body) throws Exception {
        return Users.call(as, "POST", path, RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), body));
    }

    /** Publishes a lipp from another device (a few bytes of video are enough for lists): query holds origin and tags[]. */
    static void publish(LippUser author, String query) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("video", "v.mp4", RequestBody.create(MediaType.parse("video/mp4"), new byte[16])).build();
        Users.call(author, "PUT", "lipp?" + query, body);
    }

    /** A lipp recorded on a gallery video and published, left in the upload queue in this state. */
    static PendingLipp pending(int state, String tag) {
        Lipp lipp = new Lipp(RuntimeEnvironment.getApplication());
        lipp.lippable = new LocalLippVideo(null, null);
        LippUtils.Media.copyFile(new File("stubs/server/media/v3.mp4"), lipp.mixedVideo);
        lipp.addHashtag(tag);
        PendingLipp pendingLipp = PendingLipp.newInstance(RuntimeEnvironment.getApplication(), lipp);
        pendingLipp.state = state;
        pendingLipp.save(RuntimeEnvironment.getApplication());
        return pendingLipp;
    }

    /** Waits for the list to lay out the row at this position, and gives it. */
    static View row(RecyclerView list, int position) throws Exception {
        run(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the main looper, the clock moving on, until the condition holds. */
    static void run(Callable<Boolean> until) throws Exception {
        TestHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return until.call();
        });
    }

    /** Reads (json null) or writes Parse Server's config through its REST API with the master key. */
    static JsonObject parseConfig(String json) throws Exception {
        Request.Builder request = new Request.Builder().url("http://localhost:1337/parse/config")
                .header("X-Parse-Application-Id", "lipp").header("X-Parse-Master-Key", "lipp-master-key");
        if (json != null) {
            request.put(RequestBody.create(MediaType.parse("application/json"), json));
        }
        return new JsonParser().parse(new OkHttpClient().newCall(request.build()).execute().body().string()).getAsJsonObject();
    }
}

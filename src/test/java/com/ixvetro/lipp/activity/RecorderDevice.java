package com.ixvetro.lipp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.LocalLippVideo;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.AuthLippServiceResponse;
import com.ixvetro.lipp.host.TestHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's parts for the recorder tests: media made with Debian's ffmpeg, what the platform's
 * player and metadata reader find in a file (read with ffprobe), the media store (gallery videos
 * and songs) and a microphone that hears a tone in real time.
 */
public final class RecorderDevice {

    /** Songs by id; a row is {path, artist, title}. */
    static final Map<Long, String[]> SONGS = new LinkedHashMap<>();
    /** Every media player the app made, in order. */
    static final List<MediaPlayer> PLAYERS = new ArrayList<>();

    private RecorderDevice() {
    }

    /** Installs the player, the metadata reader's source, the microphone and the media store. */
    static void install() {
        SONGS.clear();
        PLAYERS.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String[] probe = probe(path(source));
            return probe == null ? null : new ShadowMediaPlayer.MediaInfo(Integer.parseInt(probe[0]), 0);
        });
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long frame;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, frame++) {
                    short s = (short) (8000 * Math.sin(frame * 2 * Math.PI * 440 / 44100));
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                try {
                    Thread.sleep(size * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Signs up a fresh account through the app's ServicesManager and keeps it signed in. */
    static LippUser signUp() throws Exception {
        TestHost.startServer();
        String name = "rec" + System.nanoTime();
        AuthLippServiceResponse[] reply = new AuthLippServiceResponse[1];
        ServicesManager.getInstance(RuntimeEnvironment.getApplication()).lippService_SignupEmail(name + "@example.com",
                "secret123", name, "en", (response, e) -> reply[0] = response);
        TestHost.waitFor(() -> reply[0] != null);
        reply[0].result.user.save(RuntimeEnvironment.getApplication(), reply[0].result.token, null);
        return reply[0].result.user;
    }

    /** The content uri under which the gallery (or the camera) hands out the file. */
    static Uri galleryVideo(long id, File file) {
        Uri uri = Uri.parse("content://media/external/video/media/" + id);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** A test card video with a tone, as a phone would record it. */
    static File video(File dir, String name, int seconds, String size) throws Exception {
        File file = new File(dir, name);
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=5:duration=" + seconds, "-f", "lavfi", "-i",
                "sine=f=300:d=" + seconds, "-shortest", "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", file.getPath());
        return file;
    }

    /** A song (a tone) of the given length. */
    static File song(File dir, String name, int seconds) throws Exception {
        File file = new File(dir, name);
        ffmpeg("-f", "lavfi", "-i", "sine=f=660:d=" + seconds, "-c:a", "aac", file.getPath());
        return file;
    }

    static void ffmpeg(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-v", "error"));
        command.addAll(Arrays.asList(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new AssertionError("ffmpeg failed: " + command);
        }
    }

    /** {duration ms, width, height, "audio"} of a media file (null where it has no video / no sound), or null. */
    static String[] probe(String path) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=width,height,codec_type",
                    "-of", "default=nw=1", path).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                return null;
            }
            String[] result = new String[4];
            for (String line : out.split("\n")) {
                String[] kv = line.split("=");
                if (kv[0].equals("duration") && !kv[1].equals("N/A")) {
                    result[0] = "" + Math.round(Double.parseDouble(kv[1]) * 1000);
                } else if (kv[0].equals("width")) {
                    result[1] = kv[1];
                } else if (kv[0].equals("height")) {
                    result[2] = kv[1];
                } else if (line.equals("codec_type=audio")) {
                    result[3] = "audio";
                }
            }
            return result[0] == null ? null : result;
        } catch (Exception e) {
            return null;
        }
    }

    /** The file a player plays. */
    static String source(MediaPlayer player) {
        return path(shadowOf(player).getDataSource());
    }

    /** {r, g, b} of a pixel of a video's first frame. */
    static int[] pixel(String path, int x, int y) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", path, "-vf", "crop=2:2:" + x + ":" + y, "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] b = p.getInputStream().readAllBytes();
        p.waitFor();
        return new int[]{b[0] & 255, b[1] & 255, b[2] & 255};
    }

    private static String path(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return ((String) field.get(source)).replaceFirst("^file://", "");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What TrimActivity hands the recorder: a muted 480x480 video and its sound. */
    static LocalLippVideo localVideo(File dir, int seconds) throws Exception {
        File video = new File(dir, "local.mp4");
        File sound = new File(dir, "local.wav");
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=480x480:rate=5:duration=" + seconds, "-c:v", "libx264", "-preset", "ultrafast", video.getPath());
        ffmpeg("-f", "lavfi", "-i", "sine=f=300:d=" + seconds, sound.getPath());
        return new LocalLippVideo(video.getPath(), sound.getPath());
    }

    /** Opens the screen of the next started activity of that type (earlier ones are skipped). */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())));
        if (intent == null) {
            throw new AssertionError("no " + type.getSimpleName() + " started");
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands what the finished screen returns to the screen that started it. */
    static void returnTo(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Waits for the app's background tasks (AsyncTask runs them one after the other), then their results. */
    static void settle() throws Exception {
        boolean[] done = new boolean[1];
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        TestHost.waitFor(() -> done[0]);
        idle();
    }

    /** Waits until the condition holds, the main thread's clock running meanwhile. */
    static void until(Callable<Boolean> condition) throws Exception {
        TestHost.waitFor(() -> {
            idle();
            return condition.call();
        });
    }

    /** Lets the main thread run for a while of its clock (frames, delayed posts). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Holds a finger on the view for that long. */
    static void press(View view, long ms) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(ms);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** Touches the view at x, y and lets go. */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The shown view with that text, or null. */
    static View find(View view, CharSequence text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View find(Activity activity, int text) {
        idle();
        return find(activity.getWindow().getDecorView(), activity.getString(text));
    }

    /** The platform's metadata reader: what ffprobe finds in the file. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            String[] probe = probe(path);
            if (probe != null) {
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, probe[0]);
                if (probe[1] != null) {
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, probe[1]);
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, probe[2]);
                }
            }
            super.setDataSource(path);
        }
    }

    /** The media store's songs. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
                for (Map.Entry<Long, String[]> song : SONGS.entrySet()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put(MediaStore.Audio.AudioColumns._ID, song.getKey());
                    row.put(MediaStore.Audio.AudioColumns.DATA, song.getValue()[0]);
                    row.put(MediaStore.Audio.AudioColumns.ARTIST, song.getValue()[1]);
                    row.put(MediaStore.Audio.AudioColumns.TITLE, song.getValue()[2]);
                    row.put(MediaStore.Audio.AudioColumns.ALBUM_ID, 0);
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

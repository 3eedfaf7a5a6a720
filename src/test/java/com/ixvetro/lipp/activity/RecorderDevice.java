package com.ixvetro.lipp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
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

import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.LocalLippVideo;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.host.TestHost;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device for the recorder tests: media made with ffmpeg, what the player and the metadata reader find in
 * them (ffprobe), the media store's songs, a microphone hearing a tone; and the user's gestures.
 */
public final class RecorderDevice {

    /**
     * Every MediaPlayer created after install(), added by the create listener; plays() searches it
     * for a started one.
     */
    static final List<MediaPlayer> PLAYERS = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Grants storage and recording permissions and hooks the player and microphone shadows; the
     * hooks stay in place until they are set again.
     */
    static void install() {
        PLAYERS.clear();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(player));
        // The player's duration comes from ffprobe's first field; a file ffprobe cannot read gives
        // null media info, and the preparation delay is zero.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String[] probe = probe(path(source));
            return probe == null ? null : new ShadowMediaPlayer.MediaInfo(Integer.parseInt(probe[0]), 0);
        });
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so each read carries on the sine where the previous one
            // ended.
            private long frame;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit samples low byte first; the i + 1 bound skips a trailing odd byte,
                // so a 5-byte request fills only bytes 0 to 3.
                for (int i = offset; i + 1 < offset + size; i += 2, frame++) {
                    // A 440 Hz sine at 44100 samples per second with peak 8000; frame 0 gives 0,
                    // and frame 25 gives about 8000 because it is a quarter period in.
                    short s = (short) (8000 * Math.sin(frame * 2 * Math.PI * 440 / 44100));
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                try {
                    // Sleeps for the real time the bytes cover at 44100 two-byte samples per
                    // second, so 8820 bytes take 100 ms, as a live microphone would.
                    Thread.sleep(size * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    // An interrupted read reports no bytes.
                    return 0;
                }
                return size;
            }
        });
    }

    /** The songs of the media store, each {path, artist, title}. */
    static void songs(String[]... songs) {
        // The provider reads this static array on each query, so it must be set before the app
        // queries; the provider is then registered under the media store authority.
        MediaStoreProvider.songs = songs;
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Signs up a fresh account through the app's ServicesManager and stays signed in. */
    static LippUser signUp() throws Exception {
        return Accounts.signUp("rec");
    }

    /**
     * Builds and fully sets up MainActivity opened on the given tab.
     */
    static MainActivity home(int tab) {
        return Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(app(), tab))
                .setup().get();
    }

    /** The uri under which the gallery (or the camera) hands out the file. */
    static Uri galleryVideo(File file) throws Exception {
        // The number in the uri is the file name's hash, so the same name always maps to the same
        // uri; the resolver opens it to read the file's bytes.
        Uri uri = Uri.parse("content://media/external/video/media/" + file.getName().hashCode());
        shadowOf(app().getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        return uri;
    }

    /**
     * A test-pattern video at 5 frames per second with a 300 Hz tone; size takes ffmpeg's form
     * such as "480x480", and -shortest cuts the output to the shorter stream.
     */
    static File video(String name, int seconds, String size) throws Exception {
        File file = file(name);
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=5:duration=" + seconds, "-f", "lavfi", "-i",
                "sine=f=300:d=" + seconds, "-shortest", "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", file.getPath());
        return file;
    }

    /**
     * A 20 second 660 Hz tone encoded as AAC in the cache directory.
     */
    static File song(String name) throws Exception {
        ffmpeg("-f", "lavfi", "-i", "sine=f=660:d=20", "-c:a", "aac", file(name).getPath());
        return file(name);
    }

    static File file(String name) {
        return new File(app().getCacheDir(), name);
    }

    /** What TrimActivity hands the recorder: a muted 480x480 video and its sound. */
    static LocalLippVideo localVideo(int seconds) throws Exception {
        // Both names are fixed, so each call overwrites the files from the previous call.
        File video = file("local.mp4");
        File sound = file("local.wav");
        // The video is encoded without an audio stream; its sound is written separately as a WAV
        // of the same length.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=480x480:rate=5:duration=" + seconds, "-c:v", "libx264", "-preset", "ultrafast",
                video.getPath());
        ffmpeg("-f", "lavfi", "-i", "sine=f=300:d=" + seconds, sound.getPath());
        return new LocalLippVideo(video.getPath(), sound.getPath());
    }

    /**
     * -nostdin keeps ffmpeg off the test's input, -y overwrites existing files and -v error limits
     * output to errors; output goes to the test's console through inheritIO.
     */
    static void ffmpeg(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-v", "error"));
        command.addAll(Arrays.asList(args));
        // A non-zero exit fails the test, with the whole command in the message.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new AssertionError("ffmpeg failed: " + command);
        }
    }

    /** {duration ms, width, height, "audio"} of a media file (null parts where it has none), or null. */
    static String[] probe(String path) {
        try {
            // With default=nw=1, ffprobe prints plain key=value lines without section wrappers.
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=width,height,codec_type",
                    "-of", "default=nw=1", path).start();
            String[] result = new String[4];
            for (String line : new String(p.getInputStream().readAllBytes()).split("\n")) {
                // A line without '=' gives index -1, so value is the whole line and matches none
                // of the branches.
                String value = line.substring(line.indexOf('=') + 1);
                if (line.startsWith("duration=") && !value.equals("N/A")) {
                    // Seconds become rounded milliseconds: "2.500000" gives "2500"; "N/A" leaves
                    // the slot null.
                    result[0] = "" + Math.round(Double.parseDouble(value) * 1000);
                } else if (line.startsWith("width=") || line.startsWith("height=")) {
                    result[line.startsWith("width=") ? 1 : 2] = value;
                } else if (line.equals("codec_type=audio")) {
                    result[3] = "audio";
                }
            }
            // A failed run, or a file with no duration, gives null, even if width or height were
            // read.
            return p.waitFor() == 0 && result[0] != null ? result : null;
        } catch (Exception e) {
            return null;
        }
    }

    static int duration(File media) {
        // The duration in milliseconds as an int, taken from probe's first field.
        return Integer.parseInt(probe(media.getPath())[0]);
    }

    static int[] pixel(String path, int x, int y) throws Exception {
        // Crops a 2x2 block at x, y from the first frame and writes it to stdout as raw RGB, three
        // bytes per pixel.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", path, "-vf", "crop=2:2:" + x + ":" + y,
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] b = p.getInputStream().readAllBytes();
        p.waitFor();
        // The first three bytes are the block's top-left pixel; & 255 turns the signed bytes into
        // 0 to 255.
        return new int[]{b[0] & 255, b[1] & 255, b[2] & 255};
    }

    static boolean plays(File file) {
        for (MediaPlayer player : PLAYERS) {
            // Matches on the DataSource built from the file path, and requires the player to be in
            // the STARTED state.
            if (DataSource.toDataSource(file.getPath()).equals(shadowOf(player).getDataSource())
                    && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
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

    /**
     * Pops started intents until one targets the given class; the intents skipped on the way are
     * consumed and not seen again.
     */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())));
        if (intent == null) {
            throw new AssertionError("no " + type.getSimpleName() + " started");
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void returnTo(Activity caller, Activity finished) {
        // The finished activity's own start intent is passed as the request intent, along with its
        // result code and data.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Waits for the app's background tasks (AsyncTask runs them in turn), then their results. */
    static void settle() throws Exception {
        // The marker is queued on the serial executor, which runs tasks in the order they were
        // submitted, so it runs only after the tasks queued before it.
        boolean[] done = new boolean[1];
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        TestHost.waitFor(() -> done[0]);
        // Idling then runs the results those tasks posted to the main thread.
        idle();
    }

    /** Waits until the condition holds, the main thread's clock running meanwhile. */
    static void until(Callable<Boolean> condition) throws Exception {
        TestHost.waitFor(() -> {
            // Each poll first advances the main looper, so posted work and delayed callbacks keep
            // running while the test waits.
            idle();
            return condition.call();
        });
    }

    static void idle() {
        // Moves the main looper's clock 300 ms ahead and runs everything that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A finger down on the view at x, y, held that long (ms), moved to toX and lifted. */
    static void touch(View view, float x, float y, float toX, long hold) throws InterruptedException {
        // All three events share down time t; the real sleep makes the hold visible to code that
        // measures elapsed time.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(hold);
        // The move and the lift are stamped 40 and 80 ms after the hold, so the gesture lasts hold
        // + 80 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + hold + 40, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + hold + 80, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * Depth-first search for a visible TextView whose text equals the given text exactly; an
     * invisible view hides its whole subtree, and the first match in child order wins.
     */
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
        // Idling first lets pending layout and text updates reach the views before the search.
        idle();
        return find(activity.getWindow().getDecorView(), activity.getString(text));
    }

    /** The view, or its nearest parent, that takes a tap (long: a long press). */
    static View tappable(View view, boolean longPress) {
        // Climbs parents until one has a click listener, or a long-click listener when longPress
        // is set.
        while (!(longPress ? view.hasOnLongClickListeners() : view.hasOnClickListeners())) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The platform's metadata reader: what ffprobe finds in the file. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            // Metadata is added only when ffprobe read the file; for audio-only files width and
            // height stay null.
            String[] probe = probe(path);
            if (probe != null) {
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, probe[0]);
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, probe[1]);
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, probe[2]);
            }
            // The metadata is added before the shadow's own setDataSource runs with the same path.
            super.setDataSource(path);
        }
    }

    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each entry is {path, artist, title}, set through songs().
         */
        static String[][] songs;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // the app asks for _ID, DATA, ARTIST, TITLE, ALBUM_ID
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the external audio uri gets rows; any other uri gets an empty cursor with the
            // requested columns.
            for (int i = 0; uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) && i < songs.length; i++) {
                // Values go in by position as id, path, artist, title and album id, so they fit
                // only a five-column projection in that order; ids start at 1 and album id is
                // always 0.
                cursor.addRow(new Object[]{i + 1, songs[i][0], songs[i][1], songs[i][2], 0});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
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

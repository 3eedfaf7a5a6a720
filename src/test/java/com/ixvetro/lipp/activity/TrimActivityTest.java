package com.ixvetro.lipp.activity;

import static com.ixvetro.lipp.activity.RecorderDevice.find;
import static com.ixvetro.lipp.activity.RecorderDevice.next;
import static com.ixvetro.lipp.activity.RecorderDevice.probe;
import static com.ixvetro.lipp.activity.RecorderDevice.returnTo;
import static com.ixvetro.lipp.activity.RecorderDevice.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.ui.RangeSeekBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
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
public class TrimActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        RecorderDevice.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        RecorderDevice.signUp();
        main = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
    }

    @After
    public void tearDown() {
        LippUser.load(RuntimeEnvironment.getApplication()).logout(RuntimeEnvironment.getApplication());
    }

    /** Picks the video in the gallery (or films it) and opens the trim screen on it, loaded. */
    private TrimActivity importVideo(int fab, String action, File video) throws Exception {
        main.findViewById(fab).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(RecorderDevice.galleryVideo(video.length(), video)));
        TrimActivity trim = next(TrimActivity.class);
        until(() -> !trim.isLoading() || trim.isFinishing());
        RecorderDevice.idle();
        return trim;
    }

    /** Drags a thumb of the range bar to the given time (ms) of the video. */
    private static void drag(RangeSeekBar bar, int thumb, float time, float videoLength) {
        int thumbWidth = bar.getThumbAt(0).getDrawable().getBounds().width();
        float x = bar.getPaddingLeft() + thumbWidth / 2f
                + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight() - thumbWidth) * time / videoLength;
        long t = SystemClock.uptimeMillis();
        float from = bar.getThumbAt(thumb).getDrawable().getBounds().centerX();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void importsAGalleryVideoTrimmedToTheChosenRange() throws Exception {
        TrimActivity trim = importVideo(R.id.home_fab_local_video, Intent.ACTION_PICK,
                RecorderDevice.video(tmp.getRoot(), "beach.mp4", 12, "320x180"));
        drag((RangeSeekBar) trim.findViewById(R.id.trim_range_seek_bar), 0, 2000, 12000);
        shadowOf(trim).clickMenuItem(R.id.action_trim);
        until(trim::isFinishing);
        returnTo(main, trim);

        RecordActivity record = next(RecordActivity.class);
        Lipp lipp = LippApplication.getInstance(record).getCurrentLipp();
        until(() -> !record.isLoading());
        // 480x480 from 2 s to the end (10 s), without sound, watermarked at the bottom right
        String[] video = probe(lipp.originalVideo.getPath());
        assertEquals(Arrays.asList("480", "480"), Arrays.asList(video[1], video[2]));
        assertEquals(10000, Integer.parseInt(video[0]), 300);
        assertNull(video[3]);
        int[] mark = RecorderDevice.pixel(lipp.originalVideo.getPath(), 440, 458);
        String made = lipp.lippable.getLocalVideoForQuality(record, null).getPath();
        int[] under = RecorderDevice.pixel(made.replace("watermarkedmuted", "cropped"), 440, 458);
        assertTrue(Arrays.toString(mark) + " over " + Arrays.toString(under), mark[0] + mark[1] + mark[2] > under[0] + under[1] + under[2] + 100);
        // its sound becomes the first voice
        assertEquals(Arrays.asList(0), Arrays.asList(lipp.getOriginalVoiceKeys().toArray()));
        assertEquals(10000, Integer.parseInt(probe(lipp.getOriginalVoiceFile(0).getPath())[0]), 300);
        assertFalse(record.isFinishing());
    }

    @Test
    public void importsACameraVideoWithoutTrimming() throws Exception {
        TrimActivity trim = importVideo(R.id.home_fab_record_video, MediaStore.ACTION_VIDEO_CAPTURE, RecorderDevice.video(tmp.getRoot(), "cam.mp4", 5, "180x320"));
        until(trim::isFinishing);
        returnTo(main, trim);

        RecordActivity record = next(RecordActivity.class);
        Lipp lipp = LippApplication.getInstance(record).getCurrentLipp();
        until(() -> !record.isLoading());
        String[] video = probe(lipp.originalVideo.getPath());
        assertEquals(Arrays.asList("480", "480", null), Arrays.asList(video[1], video[2], video[3]));
        assertEquals(5000, Integer.parseInt(video[0]), 300);
    }

    @Test
    public void keepsTheRangeBetween3And30sAndRefusesOtherVideos() throws Exception {
        TrimActivity trim = importVideo(R.id.home_fab_local_video, Intent.ACTION_PICK, RecorderDevice.video(tmp.getRoot(), "long.mp4", 40, "64x36"));
        RangeSeekBar bar = (RangeSeekBar) trim.findViewById(R.id.trim_range_seek_bar);
        assertEquals(30000, bar.getThumbAt(1).getValue(), 1);
        drag(bar, 1, 1000, 40000);
        assertEquals(3000, bar.getThumbAt(1).getValue() - bar.getThumbAt(0).getValue(), 1);
        drag(bar, 1, 40000, 40000);
        assertEquals(30000, bar.getThumbAt(1).getValue() - bar.getThumbAt(0).getValue(), 1);
        trim.findViewById(R.id.trim_video_area).performClick(); // the preview stops looping
        trim.onBackPressed();
        assertNull(find(main, R.string.trim_error_incompatible_length));

        for (File refused : new File[]{RecorderDevice.video(tmp.getRoot(), "short.mp4", 2, "64x36"),
                RecorderDevice.video(tmp.getRoot(), "endless.mp4", 301, "32x32")}) {
            trim = importVideo(R.id.home_fab_local_video, Intent.ACTION_PICK, refused);
            assertEquals(TrimActivity.RESULT_INCOMPATIBLE_LENGTH, shadowOf(trim).getResultCode());
            returnTo(main, trim);
            assertNotNull(find(main, R.string.trim_error_incompatible_length));
        }
        File notAVideo = tmp.newFile("notes.mp4");
        Files.write(notAVideo.toPath(), "not a video".getBytes());
        trim = importVideo(R.id.home_fab_local_video, Intent.ACTION_PICK, notAVideo);
        returnTo(main, trim);
        assertNotNull(find(main, R.string.trim_error_incompatible_format));
    }
}

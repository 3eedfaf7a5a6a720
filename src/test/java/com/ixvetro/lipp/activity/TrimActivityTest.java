/*
 * Tests importing a picked or filmed video into the trim screen and on to the record screen,
 * checking the produced files with probes and pixel reads. Each test starts from the channels tab
 * of a signed-up user. importVideo feeds the file back to the home screen as an activity result,
 * and record follows the trim screen's result to the record screen and returns the application's
 * current lipp. Video files are generated with ffmpeg through helpers from RecorderDevice, whose
 * Retriever class is installed as a Robolectric shadow.
 */
package com.ixvetro.lipp.activity;

import static com.ixvetro.lipp.activity.RecorderDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.ui.RangeSeekBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp", shadows = RecorderDevice.Retriever.class)
public class TrimActivityTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before each test; main, set here, is the screen every import starts from and
        // returns to.
        install();
        signUp();
        main = home(MainActivity.TAB_CHANNELS);
    }

    @After
    public void tearDown() {
        Accounts.signOut();
    }

    /** Picks the video in the gallery (or films it) from the home screen; the trim screen copies it. */
    private TrimActivity importVideo(int fab, String action, File video) throws Exception {
        main.findViewById(fab).performClick();
        // Checks that the button asked for the expected action (pick or capture) before answering
        // it with the video's gallery URI.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(galleryVideo(video)));
        TrimActivity trim = next(TrimActivity.class);
        // Ends on either finished loading or finishing, so refused files, which close the screen,
        // return here too.
        until(() -> !trim.isLoading() || trim.isFinishing());
        return trim;
    }

    private static void drag(RangeSeekBar bar, int thumb, float time, float length) throws Exception {
        int thumbWidth = bar.getThumbAt(0).getDrawable().getBounds().width();
        // Maps a time onto the track between the thumb centres at its two ends. For example, 2000
        // of 12000 ms lands one sixth of the way along the width left after padding and one thumb
        // width.
        float x = bar.getPaddingLeft() + thumbWidth / 2f + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight() - thumbWidth) * time / length;
        touch(bar, bar.getThumbAt(thumb).getDrawable().getBounds().centerX(), 5, x, 0);
    }

    private Lipp record(TrimActivity trim) throws Exception {
        until(trim::isFinishing);
        // Handing the trim screen's result back to the main screen is what starts the record
        // screen.
        returnTo(main, trim);
        RecordActivity record = next(RecordActivity.class);
        until(() -> !record.isLoading());
        assertFalse(record.isFinishing());
        // The lipp being recorded is read from the application instance, where the record screen
        // holds it.
        return LippApplication.getInstance(record).getCurrentLipp();
    }

    @Test
    public void importsAGalleryVideoTrimmedToTheChosenRange() throws Exception {
        TrimActivity trim = importVideo(R.id.home_fab_local_video, Intent.ACTION_PICK, video("beach.mp4", 12, "320x180"));
        drag((RangeSeekBar) trim.findViewById(R.id.trim_range_seek_bar), 0, 2000, 12000);
        shadowOf(trim).clickMenuItem(R.id.action_trim);
        Lipp lipp = record(trim);

        // 480x480 from 2 s to the end, without sound, watermarked at the bottom right
        String[] video = probe(lipp.originalVideo.getPath());
        // Entries 1 to 3 of the probe are width, height and a null entry, the last standing for no
        // sound as the comment above says.
        assertEquals(Arrays.asList("480", "480", null), Arrays.asList(video).subList(1, 4));
        // Entry 0 is the length in milliseconds: 12 s trimmed from 2 s leaves 10000, with 300 ms
        // of slack.
        assertEquals(10000, Integer.parseInt(video[0]), 300);
        int[] mark = pixel(lipp.originalVideo.getPath(), 440, 458);
        // The same pixel is read from the cropped file before watermarking, found by replacing the
        // file name part.
        int[] under = pixel(lipp.lippable.getLocalVideoForQuality(trim, null).getPath().replace("watermarkedmuted", "cropped"), 440, 458);
        // The watermark must make that pixel brighter by more than 100 in summed RGB.
        assertTrue(mark[0] + mark[1] + mark[2] > under[0] + under[1] + under[2] + 100);
        // its sound becomes the first voice
        assertEquals(Arrays.asList(0), Arrays.asList(lipp.getOriginalVoiceKeys().toArray()));
        // The voice track is as long as the trimmed video, within 300 ms.
        assertEquals(10000, duration(lipp.getOriginalVoiceFile(0)), 300);
    }

    @Test
    public void importsAPortraitCameraVideoUprightWithoutTrimming() throws Exception {
        // filmed upright (red above blue), stored as phones do: the picture on its side and a -90 display matrix
        File sideways = file("sideways.mp4");
        // Two 180x160 colour clips stacked give red over blue at 180x320; transpose=2 turns this
        // 90 degrees counterclockwise, laying the picture on its side at 320x180, with a 4 s tone
        // for sound.
        ffmpeg("-f", "lavfi", "-i", "color=red:s=180x160:d=4", "-f", "lavfi", "-i", "color=blue:s=180x160:d=4", "-f", "lavfi", "-i",
                "sine=d=4", "-filter_complex", "[0][1]vstack,transpose=2", "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", sideways.getPath());
        File portrait = file("portrait.mp4");
        ffmpeg("-i", sideways.getPath(), "-c", "copy", "-metadata:s:v", "rotate=270", portrait.getPath()); // ffmpeg 5.1: counterclockwise
        Lipp lipp = record(importVideo(R.id.home_fab_record_video, MediaStore.ACTION_VIDEO_CAPTURE, portrait));
        String[] video = probe(lipp.originalVideo.getPath());
        // The camera video is kept whole at 4000 ms and comes out square at 480x480.
        assertEquals(Arrays.asList("4000", "480", "480", null), Arrays.asList(video));
        // as a player shows it, the display matrix applied: red above, blue below
        int[] top = pixel(lipp.originalVideo.getPath(), 100, 60);
        int[] bottom = pixel(lipp.originalVideo.getPath(), 100, 420);
        // Channels 0 and 2 are read as red and blue; the array is printed if the assertion fails.
        assertTrue(Arrays.toString(top), top[0] > 200 && top[2] < 60);
        assertTrue(Arrays.toString(bottom), bottom[2] > 200 && bottom[0] < 60);
    }

    @Test
    public void keepsTheRangeBetween3And30sAndRefusesOtherVideos() throws Exception {
        TrimActivity trim = importVideo(R.id.home_fab_local_video, Intent.ACTION_PICK, video("long.mp4", 40, "64x36"));
        RangeSeekBar bar = (RangeSeekBar) trim.findViewById(R.id.trim_range_seek_bar);
        // A 40 s video opens with the upper thumb at the 30 s limit.
        assertEquals(30000, bar.getThumbAt(1).getValue(), 1);
        drag(bar, 1, 1000, 40000);
        // Dragging the upper thumb to 1 s stops it 3 s above the lower one.
        assertEquals(3000, bar.getThumbAt(1).getValue() - bar.getThumbAt(0).getValue(), 1);
        drag(bar, 1, 40000, 40000);
        // Dragging it to the end stops it 30 s above the lower one.
        assertEquals(30000, bar.getThumbAt(1).getValue() - bar.getThumbAt(0).getValue(), 1);
        trim.findViewById(R.id.trim_video_area).performClick(); // stops the looping preview
        // An accepted video shows no length error on the home screen.
        assertNull(find(main, R.string.trim_error_incompatible_length));

        // A 2 s and a 301 s video are both refused with the incompatible-length result, and the
        // home screen shows the length error after each.
        for (File refused : new File[]{video("short.mp4", 2, "64x36"), video("endless.mp4", 301, "32x32")}) {
            TrimActivity refusing = importVideo(R.id.home_fab_local_video, Intent.ACTION_PICK, refused);
            until(refusing::isFinishing);
            assertEquals(TrimActivity.RESULT_INCOMPATIBLE_LENGTH, shadowOf(refusing).getResultCode());
            returnTo(main, refusing);
            assertNotNull(find(main, R.string.trim_error_incompatible_length));
        }
        File notAVideo = file("notes.mp4");
        // Plain text under an .mp4 name is refused as an incompatible format rather than for its
        // length.
        Files.write(notAVideo.toPath(), "not a video".getBytes());
        TrimActivity refusing = importVideo(R.id.home_fab_local_video, Intent.ACTION_PICK, notAVideo);
        until(refusing::isFinishing);
        returnTo(main, refusing);
        assertNotNull(find(main, R.string.trim_error_incompatible_format));
    }
}

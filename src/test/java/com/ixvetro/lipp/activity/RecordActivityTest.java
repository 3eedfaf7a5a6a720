/*
 * Robolectric tests of RecordActivity, the screen that dubs a video. Each test drives the recorder
 * with clicks and scripted touches, then checks both the Lipp it edits and the media files it
 * writes, by length, by probe fields or by a pixel. setUp installs the recorder device helpers and
 * keeps the application's current Lipp in lipp; the tests read it after each action because the
 * screen changes that same object. open starts the recorder on a local video of the given length
 * and waits for it to load. songList, pick, slide and addSticker wrap the steps that reach the
 * music picker, choose a song, move the music strip and add a sticker.
 */
package com.ixvetro.lipp.activity;

import static com.ixvetro.lipp.activity.RecorderDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvetro.lipp.Accounts;
import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.Lippable;
import com.ixvetro.lipp.ui.videoview.TextureVideoView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp", shadows = RecorderDevice.Retriever.class)
public class RecordActivityTest {

    /**
     * The application's current lipp, read before any screen opens; the assertions rely on the
     * recorder editing this same instance.
     */
    private Lipp lipp;

    @Before
    public void setUp() {
        install();
        lipp = LippApplication.getInstance(app()).getCurrentLipp();
    }

    /** The recorder as LauncherActivity.goToRecorder opens it on a trimmed video. */
    private ActivityController<RecordActivity> open(int seconds) throws Exception {
        // The video goes in under Lippable's full class name; setup runs create, start and resume
        // before the wait for loading to end.
        Intent intent = new Intent(app(), RecordActivity.class)
                .putExtra(Lippable.class.getName(), localVideo(seconds));
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        until(() -> !controller.get().isLoading());
        return controller;
    }

    private static MusicActivity songList(RecordActivity record, int button) throws Exception {
        record.findViewById(button).performClick();
        MusicActivity music = next(MusicActivity.class);
        until(() -> !music.isLoading());
        return music;
    }

    private static void pick(RecordActivity record, MusicActivity music, String title) {
        ((View) find(music.getWindow().getDecorView(), title).getParent()).findViewById(R.id.item_track_thumbnail).performClick();
        returnTo(record, music);
    }

    private static void slide(RecordActivity record) throws Exception {
        // Moves a touch across the music strip from x 300 to x 50, which moves the song's start
        // past 0.
        touch(record.findViewById(R.id.record_scroll_music), 300, 10, 50, 0);
    }

    private static void addSticker(RecordActivity record, int category) {
        record.findViewById(category).performClick();
        // The sticker dialog only shows once the looper runs, so idle comes before the latest
        // dialog's first sticker is clicked.
        idle();
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.record_stickers_recyclerview)).getChildAt(0).performClick();
    }

    @Test
    public void dubsACloudVideoDownloadedAndCachedAndFetchesOneKnownByIdOnly() throws Exception {
        signUp();
        MainActivity main = home(MainActivity.TAB_DISCOVER);
        until(() -> find(main.getWindow().getDecorView(), "Movies") != null);
        tappable(find(main.getWindow().getDecorView(), "Movies"), false).performClick();
        CategoryActivity movies = next(CategoryActivity.class);
        until(() -> movies.findViewById(R.id.item_video_menu) != null);
        // A long press on a video's menu opens the recorder on that cloud video, which is
        // downloaded before loading ends.
        tappable(movies.findViewById(R.id.item_video_menu), true).performLongClick();

        RecordActivity record = next(RecordActivity.class);
        until(() -> !record.isLoading());
        assertFalse(record.isFinishing());
        CloudLippVideo video = (CloudLippVideo) lipp.lippable;
        assertEquals(lipp.quality, video.getBestQualityInCache(record));
        // probe gives duration in ms, width and height first: 3000, 480, 480.
        assertEquals(Arrays.asList("3000", "480", "480"), Arrays.asList(probe(lipp.originalVideo.getPath())).subList(0, 3));

        // a push names the video by its id only: the recorder asks the server for it, then downloads it
        video.deleteFiles(record);
        LauncherActivity.launchRecorder(main, CloudLippVideo.load(video.getId()));
        RecordActivity again = next(RecordActivity.class);
        assertFalse(((CloudLippVideo) again.getIntent().getSerializableExtra(CloudLippVideo.class.getName())).isPopulated());
        until(() -> !again.isLoading());
        assertFalse(again.isFinishing());
        assertEquals(lipp.quality, video.getBestQualityInCache(record));
        Accounts.signOut();
    }

    @Test
    public void recordsUpToTenVoicesHeldOverASecondAndRemovesTheLast() throws Exception {
        RecordActivity record = open(3).get();
        View hold = record.findViewById(R.id.record_bt_record);
        record.findViewById(R.id.record_button_add_voice).performClick();
        // A 300 ms hold is under the one-second minimum, so only a message shows and the key count
        // is still 1, voice 0 being there since the recorder opened.
        touch(hold, 5, 5, 5, 300);
        until(() -> find(record, R.string.record_minimum) != null);
        assertEquals(1, lipp.getOriginalVoiceKeys().size());
        // voice runs 1 to 9, nine 1100 ms holds that bring the keys to 10; the first needs no new
        // click, since the add-voice click before the short hold still stands.
        for (int voice = 1; voice < 10; voice++) {
            if (voice > 1) {
                record.findViewById(R.id.record_button_add_voice).performClick();
            }
            touch(hold, 5, 5, 5, 1100);
        }
        assertEquals(10, lipp.getOriginalVoiceKeys().size());
        // The tenth voice, index 9, lasts about its 1100 ms hold; an eleventh add is refused with
        // the maximum message.
        assertEquals(1100, duration(lipp.getOriginalVoiceFile(9)), 150);
        record.findViewById(R.id.record_button_add_voice).performClick();
        until(() -> find(record, R.string.recorder_voice_max) != null);

        File last = lipp.getOriginalVoiceFile(9);
        // Remove drops only the last voice and deletes its file.
        record.findViewById(R.id.record_button_remove).performClick();
        assertEquals(9, lipp.getOriginalVoiceKeys().size());
        assertFalse(last.exists());
    }

    @Test
    public void filtersTheVoiceWithEachOfferedFilterAndRemovesTheFilter() throws Exception {
        RecordActivity record = open(3).get();
        File voice = lipp.getOriginalVoiceFile(0);
        // Tapping the recorded voice shows the four filters.
        record.findViewById(R.id.record_voice_recorded).performClick();
        ViewGroup filters = (ViewGroup) record.findViewById(R.id.record_filters);
        assertEquals(4, filters.getChildCount());
        for (int i = 0; i < filters.getChildCount(); i++) {
            filters.getChildAt(i).performClick();
            settle();
            // Each filter's tag is the value stored for voice 0; the filtered file must differ in
            // bytes from the original yet keep the 3000 ms length of the video.
            assertEquals(filters.getChildAt(i).getTag(), lipp.getLippFilter(0));
            File filtered = lipp.getVoiceFile(0);
            assertFalse(Arrays.equals(Files.readAllBytes(voice.toPath()), Files.readAllBytes(filtered.toPath())));
            assertEquals(3000, duration(filtered), 100);
        }
        File filtered = lipp.getVoiceFile(0);
        // No filter clears the stored filter, points voice 0 back at its original file and deletes
        // the last filtered one.
        record.findViewById(R.id.record_button_nofilter).performClick();
        assertNull(lipp.getLippFilter(0));
        assertEquals(voice, lipp.getVoiceFile(0));
        assertFalse(filtered.exists());
    }

    @Test
    public void picksADeviceSongPreviewedItsStartAndVolumeChangesAndRemovesIt() throws Exception {
        File tune = song("tune.m4a");
        File other = song("other.m4a");
        File broken = file("broken.m4a");
        // Sixteen zero bytes, and ShadowMediaPlayer is told to throw an IOException when this file
        // is set as a data source.
        Files.write(broken.toPath(), new byte[16]);
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException("unreadable"));
        // Each song is path, artist, title; deleted.m4a is never written, so its title Gone must
        // not be listed.
        songs(new String[]{tune.getPath(), "The Band", "Tune"}, new String[]{file("deleted.m4a").getPath(), "Nobody", "Gone"},
                new String[]{other.getPath(), "B", "Other"}, new String[]{broken.getPath(), "C", "Broken"});
        ActivityController<RecordActivity> controller = open(4);
        RecordActivity record = controller.get();
        MusicActivity music = songList(record, R.id.record_tab_music);
        assertNotNull(find(music.getWindow().getDecorView(), "The Band"));
        assertNull(find(music.getWindow().getDecorView(), "Gone"));
        // The first play button toggles: one click plays tune, the next stops it.
        music.findViewById(R.id.item_track_play).performClick();
        assertTrue(plays(tune));
        music.findViewById(R.id.item_track_play).performClick();
        assertFalse(plays(tune));
        // a song whose file can't be opened is not shown playing
        ImageView brokenPlay = ((View) find(music.getWindow().getDecorView(), "Broken").getParent()).findViewById(R.id.item_track_play);
        brokenPlay.performClick();
        // The broken song's button keeps the miniplay image, as its file can't be opened.
        assertEquals(R.drawable.miniplay, shadowOf(brokenPlay.getDrawable()).getCreatedFromResId());
        pick(record, music, "Tune");
        assertEquals(tune.getPath(), lipp.localMusic.musicPath);

        slide(record);
        // The slide puts the start strictly past 0 and under 16000.
        assertTrue(lipp.trackStartTime > 0 && lipp.trackStartTime < 16000);
        // another song replaces it in the preview too
        pick(record, songList(record, R.id.record_button_change), "Other");
        record.findViewById(R.id.record_video_area).performClick();
        assertTrue(plays(other) && !plays(tune));
        record.findViewById(R.id.record_button_volume).performClick();
        idle();
        View volume = record.findViewById(R.id.record_music_volume);
        // Touches the right end of the volume bar at mid height; after OK the music volume is
        // MUSIC_VOLUME_MAX.
        touch(volume, volume.getWidth() - 1, volume.getHeight() / 2f, volume.getWidth() - 1, 0);
        record.findViewById(R.id.record_button_ok).performClick();
        assertEquals(Lipp.MUSIC_VOLUME_MAX, lipp.musicVolume, 0.01);
        record.findViewById(R.id.record_button_remove).performClick();
        assertFalse(lipp.hasMusic());
        assertTrue(record.findViewById(R.id.record_music_choose).isShown());

        // the next lipp's song starts at its beginning
        assertTrue(lipp.trackStartTime > 0);
        record.findViewById(R.id.record_bt_back).performClick();
        assertTrue(record.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(0, lipp.trackStartTime);
    }

    @Test
    public void addsTextsStickersAndSpeedsAndPlaysThePreview() throws Exception {
        RecordActivity record = open(3).get();
        record.findViewById(R.id.record_tab_text).performClick();
        record.findViewById(R.id.record_top_text).performClick();
        RecorderEditTextActivity edit = next(RecorderEditTextActivity.class);
        EditText top = (EditText) edit.findViewById(R.id.recorder_edit_text_input_top);
        EditText bottom = (EditText) edit.findViewById(R.id.recorder_edit_text_input_bottom);
        top.setText("top line");
        // NEXT moves from the top field to the bottom one and DONE ends the editor; both lines
        // come back upper-cased, in the lipp and on the preview.
        top.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        bottom.setText("bottom line");
        bottom.onEditorAction(EditorInfo.IME_ACTION_DONE);
        returnTo(record, edit);
        assertEquals(Arrays.asList("TOP LINE", "BOTTOM LINE"), Arrays.asList(lipp.textTop, lipp.textBottom));
        assertEquals("TOP LINE BOTTOM LINE", ((TextView) record.findViewById(R.id.holder_lipp_video_text_text_top)).getText() + " "
                + ((TextView) record.findViewById(R.id.holder_lipp_video_text_text_bottom)).getText());

        record.findViewById(R.id.record_tab_stickers).performClick();
        // One sticker from each of five categories, hands last.
        for (int category : new int[]{R.id.record_stickers_classics, R.id.record_stickers_geek, R.id.record_stickers_animals,
                R.id.record_stickers_country, R.id.record_stickers_hands}) {
            addSticker(record, category);
        }
        assertEquals(5, lipp.stickers.size());
        View stickers = record.findViewById(R.id.holder_lipp_video_stickers_area);
        float corner = stickers.getWidth() / 3f; // the delete corner of the last sticker, in the middle
        // The touch on the last sticker's delete corner removes it, so the hands sticker is the
        // one gone.
        touch(stickers, corner, stickers.getHeight() / 2f - corner / 2, corner, 0);
        assertEquals(4, lipp.stickers.size());
        assertFalse(lipp.stickers.contains(R.drawable.hands_1f44a));

        record.findViewById(R.id.record_tab_speed).performClick();
        // Each row is button, video speed and audio speed in percent, divided by 100 for the
        // asserted floats: slow sets 0.5 and 0.5, video only 0.5 and 1.0, audio only 1.0 and 0.5.
        int[][] speeds = {{R.id.record_speed_slow, 50, 50}, {R.id.record_button_video_only, 50, 100},
                {R.id.record_button_audio_only, 100, 50}, {R.id.record_button_video_audio, 50, 50}};
        for (int[] speed : speeds) {
            record.findViewById(speed[0]).performClick();
            assertEquals(Arrays.asList(speed[1] / 100f, speed[2] / 100f), Arrays.asList(lipp.videoSpeed, lipp.audioSpeed));
        }

        // a speed change plays the lipp; a tap on the video stops it, another plays it again
        TextureVideoView video = (TextureVideoView) record.findViewById(R.id.record_video_view);
        // The last speed click left the preview playing; the two taps on the video stop both the
        // video and voice 0, then start both.
        assertTrue(video.isPlaying());
        record.findViewById(R.id.record_video_area).performClick();
        assertFalse(video.isPlaying() || plays(lipp.getVoiceFile(0)));
        record.findViewById(R.id.record_video_area).performClick();
        assertTrue(video.isPlaying() && plays(lipp.getVoiceFile(0)));
    }

    @Test
    public void exportsTheStickeredLippAsMixedVideoThenOpensPreShareAndExportsAgainAtAnotherSpeed() throws Exception {
        RecordActivity record = open(3).get();
        record.findViewById(R.id.record_tab_stickers).performClick();
        addSticker(record, R.id.record_stickers_hands);
        record.findViewById(R.id.record_bt_next).performClick();
        // Two settle calls let the export finish before PreShareActivity is expected.
        settle();
        settle();
        PreShareActivity preShare = next(PreShareActivity.class);
        assertEquals("mixed-video.mp4", ((Lipp) preShare.getIntent().getSerializableExtra("Lipp")).mixedVideo.getName());
        // probe fields 1 to 3 are width, height and an audio stream; field 0, the duration, is
        // within 300 ms of the 3-second source.
        String[] mixed = probe(lipp.mixedVideo.getPath());
        assertEquals(Arrays.asList("480", "480", "audio"), Arrays.asList(mixed).subList(1, 4));
        assertEquals(3000, Integer.parseInt(mixed[0]), 300);
        // the sticker is drawn in the middle of the video
        assertFalse(Arrays.equals(pixel(lipp.originalVideo.getPath(), 240, 240), pixel(lipp.mixedVideo.getPath(), 240, 240)));

        // The Up item returns to the recorder; slow speed then halves the playback rate, so the
        // second export runs about 6000 ms, twice the 3-second video.
        shadowOf(preShare).clickMenuItem(android.R.id.home);
        returnTo(record, preShare);
        record.findViewById(R.id.record_tab_speed).performClick();
        record.findViewById(R.id.record_speed_slow).performClick();
        record.findViewById(R.id.record_bt_next).performClick();
        settle();
        settle();
        assertFalse(record.isFinishing());
        next(PreShareActivity.class);
        assertEquals(6000, duration(lipp.mixedVideo), 300);
    }
}

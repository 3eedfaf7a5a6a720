package com.ixvetro.lipp.activity;

import static com.ixvetro.lipp.activity.RecorderDevice.PLAYERS;
import static com.ixvetro.lipp.activity.RecorderDevice.find;
import static com.ixvetro.lipp.activity.RecorderDevice.idle;
import static com.ixvetro.lipp.activity.RecorderDevice.next;
import static com.ixvetro.lipp.activity.RecorderDevice.probe;
import static com.ixvetro.lipp.activity.RecorderDevice.returnTo;
import static com.ixvetro.lipp.activity.RecorderDevice.until;
import static com.ixvetro.lipp.activity.RecorderDevice.settle;
import static com.ixvetro.lipp.activity.RecorderDevice.source;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.Lippable;
import com.ixvetro.lipp.ui.videoview.TextureVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp", shadows = RecorderDevice.Retriever.class)
public class RecordActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Lipp lipp;

    @Before
    public void setUp() {
        RecorderDevice.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        lipp = LippApplication.getInstance(RuntimeEnvironment.getApplication()).getCurrentLipp();
    }

    /** The recorder as LauncherActivity.goToRecorder opens it, once its video is loaded. */
    private ActivityController<RecordActivity> open(Lippable lippable) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class).putExtra(Lippable.class.getName(), lippable);
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        until(() -> !controller.get().isLoading());
        idle();
        return controller;
    }

    private RecordActivity openLocal(int seconds) throws Exception {
        return open(RecorderDevice.localVideo(tmp.getRoot(), seconds)).get();
    }

    /** Opens the song list from the recorder and picks the song with that title. */
    private void chooseSong(RecordActivity record, int button, String title) throws Exception {
        record.findViewById(button).performClick();
        MusicActivity music = next(MusicActivity.class);
        until(() -> !music.isLoading());
        idle();
        View row = find(music.getWindow().getDecorView(), title);
        while (row.findViewById(R.id.item_track_thumbnail) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.item_track_thumbnail).performClick();
        returnTo(record, music);
    }

    /** Slides the song's waveform, as the user picks where the song starts. */
    private static void slide(HorizontalScrollView scroll, int x) {
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        scroll.scrollTo(x, 0);
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static void addSticker(RecordActivity record, int category) {
        record.findViewById(category).performClick();
        idle();
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.record_stickers_recyclerview)).getChildAt(0).performClick();
    }

    private static boolean plays(String path) {
        for (MediaPlayer player : PLAYERS) {
            if (path.equals(source(player)) && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void dubsACloudVideoDownloadedOnceAndFetchedWhenOnlyItsIdIsKnown() throws Exception {
        RecorderDevice.signUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.newIntent(RuntimeEnvironment.getApplication(), MainActivity.TAB_DISCOVER)).setup().get();
        until(() -> find(main.getWindow().getDecorView(), "Movies") != null);
        View category = find(main.getWindow().getDecorView(), "Movies");
        while (!category.hasOnClickListeners()) {
            category = (View) category.getParent();
        }
        category.performClick();
        CategoryActivity movies = next(CategoryActivity.class);
        until(() -> movies.findViewById(R.id.item_video_menu) != null);
        View item = movies.findViewById(R.id.item_video_menu);
        while (!item.hasOnLongClickListeners()) {
            item = (View) item.getParent();
        }
        item.performLongClick();

        RecordActivity record = next(RecordActivity.class);
        until(() -> !record.isLoading());
        assertFalse(record.isFinishing());
        CloudLippVideo video = (CloudLippVideo) lipp.lippable;
        File cached = video.getLocalVideoForQuality(record, video.getBestQualityInCache(record));
        assertEquals(lipp.quality, video.getBestQualityInCache(record));
        assertNotNull(CloudLippVideo.load(video.getId()));
        assertEquals(Arrays.asList("3000", "480", "480"), Arrays.asList(probe(lipp.originalVideo.getPath())).subList(0, 3));

        // a push names the video by its id: the recorder asks the server for it, then downloads it
        video.deleteFiles(record);
        LauncherActivity.launchRecorder(RuntimeEnvironment.getApplication(), CloudLippVideo.load(video.getId()));
        RecordActivity again = next(RecordActivity.class);
        assertFalse(((CloudLippVideo) again.getIntent().getSerializableExtra(CloudLippVideo.class.getName())).isPopulated());
        until(() -> !again.isLoading());
        assertTrue(cached.exists());
        assertFalse(again.isFinishing());
        LippUser.load(main).logout(main);
    }

    @Test
    public void recordsUpToTenVoicesHeldOverASecondAndRemovesTheLast() throws Exception {
        RecordActivity record = openLocal(3);
        View hold = record.findViewById(R.id.record_bt_record);
        record.findViewById(R.id.record_button_add_voice).performClick();
        RecorderDevice.press(hold, 300);
        assertNotNull(find(record, R.string.record_minimum));
        assertEquals(1, lipp.getOriginalVoiceKeys().size());

        for (int voice = 1; voice < 10; voice++) {
            if (voice > 1) {
                record.findViewById(R.id.record_button_add_voice).performClick();
            }
            RecorderDevice.press(hold, 1100);
        }
        assertEquals(10, lipp.getOriginalVoiceKeys().size());
        assertEquals(1100, Integer.parseInt(probe(lipp.getOriginalVoiceFile(9).getPath())[0]), 150);
        record.findViewById(R.id.record_button_add_voice).performClick();
        assertNotNull(find(record, R.string.recorder_voice_max));
        assertTrue(record.findViewById(R.id.record_wave_record).isShown());

        record.findViewById(R.id.record_button_remove).performClick();
        assertEquals(9, lipp.getOriginalVoiceKeys().size());
        assertFalse(lipp.getOriginalVoiceKeys().contains(9));
        assertFalse(new File(lipp.getOriginalVoiceFile(8).getParent(), "original-voice-9.wav").exists());
    }

    @Test
    public void filtersTheVoiceWithEachOfferedFilterAndRemovesTheFilter() throws Exception {
        RecordActivity record = openLocal(3);
        File voice = lipp.getOriginalVoiceFile(0);
        byte[] heard = Files.readAllBytes(voice.toPath());
        record.findViewById(R.id.record_voice_recorded).performClick();
        ViewGroup filters = (ViewGroup) record.findViewById(R.id.record_filters);
        assertEquals(4, filters.getChildCount());
        for (int i = 0; i < filters.getChildCount(); i++) {
            filters.getChildAt(i).performClick();
            settle();
            assertEquals(filters.getChildAt(i).getTag(), lipp.getLippFilter(0));
            File filtered = lipp.getVoiceFile(0);
            assertNotEquals(voice, filtered);
            assertFalse(Arrays.equals(heard, Files.readAllBytes(filtered.toPath())));
            assertEquals(3000, Integer.parseInt(probe(filtered.getPath())[0]), 100);
        }
        File filtered = lipp.getVoiceFile(0);
        record.findViewById(R.id.record_button_nofilter).performClick();
        assertNull(lipp.getLippFilter(0));
        assertEquals(voice, lipp.getVoiceFile(0));
        assertFalse(filtered.exists());
    }

    @Test
    public void picksADeviceSongPreviewedThenItsStartAndVolumeAndRemovesIt() throws Exception {
        File song = RecorderDevice.song(tmp.getRoot(), "tune.m4a", 20);
        RecorderDevice.SONGS.put(1L, new String[]{song.getPath(), "The Band", "Tune"});
        RecorderDevice.SONGS.put(2L, new String[]{new File(tmp.getRoot(), "deleted.m4a").getPath(), "Nobody", "Gone"});
        RecordActivity record = openLocal(4);
        record.findViewById(R.id.record_tab_music).performClick();
        MusicActivity music = next(MusicActivity.class);
        until(() -> !music.isLoading());
        idle();
        assertNotNull(find(music.getWindow().getDecorView(), "The Band"));
        assertNull(find(music.getWindow().getDecorView(), "Gone"));
        music.findViewById(R.id.item_track_play).performClick();
        assertTrue(plays(song.getPath()));
        music.findViewById(R.id.item_track_thumbnail).performClick();
        returnTo(record, music);
        assertEquals(song.getPath(), lipp.localMusic.musicPath);
        assertTrue(record.findViewById(R.id.record_button_change).isShown());

        slide((HorizontalScrollView) record.findViewById(R.id.record_scroll_music), 200);
        assertTrue(lipp.trackStartTime > 0 && lipp.trackStartTime < 16000);
        record.findViewById(R.id.record_button_volume).performClick();
        idle();
        SeekBar volume = (SeekBar) record.findViewById(R.id.record_music_volume);
        RecorderDevice.tap(volume, volume.getWidth() - 1, volume.getHeight() / 2f);
        record.findViewById(R.id.record_button_ok).performClick();
        assertEquals(Lipp.MUSIC_VOLUME_MAX, lipp.musicVolume, 0.01);

        record.findViewById(R.id.record_button_remove).performClick();
        assertFalse(lipp.hasMusic());
        assertTrue(record.findViewById(R.id.record_music_choose).isShown());
    }

    @Test
    public void addsTextsStickersAndSpeedsAndPlaysThePreview() throws Exception {
        RecordActivity record = openLocal(3);
        record.findViewById(R.id.record_tab_text).performClick();
        record.findViewById(R.id.record_top_text).performClick();
        RecorderEditTextActivity edit = next(RecorderEditTextActivity.class);
        EditText top = (EditText) edit.findViewById(R.id.recorder_edit_text_input_top);
        EditText bottom = (EditText) edit.findViewById(R.id.recorder_edit_text_input_bottom);
        top.setText("top line");
        top.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        bottom.setText("bottom line");
        bottom.onEditorAction(EditorInfo.IME_ACTION_DONE);
        returnTo(record, edit);
        assertEquals(Arrays.asList("TOP LINE", "BOTTOM LINE"), Arrays.asList(lipp.textTop, lipp.textBottom));
        for (int shown : new int[]{R.id.record_top_text, R.id.holder_lipp_video_text_text_top}) {
            assertEquals("TOP LINE", ((TextView) record.findViewById(shown)).getText().toString());
        }
        for (int shown : new int[]{R.id.record_bottom_text, R.id.holder_lipp_video_text_text_bottom}) {
            assertEquals("BOTTOM LINE", ((TextView) record.findViewById(shown)).getText().toString());
        }

        record.findViewById(R.id.record_tab_stickers).performClick();
        for (int category : new int[]{R.id.record_stickers_classics, R.id.record_stickers_geek, R.id.record_stickers_animals,
                R.id.record_stickers_country, R.id.record_stickers_hands}) {
            addSticker(record, category);
        }
        assertEquals(5, lipp.stickers.size());
        View stickers = record.findViewById(R.id.holder_lipp_video_stickers_area);
        RecorderDevice.tap(stickers, stickers.getWidth() / 3f, stickers.getHeight() / 2f - stickers.getWidth() / 6f);
        assertEquals(4, lipp.stickers.size());
        assertFalse(lipp.stickers.contains(R.drawable.hands_1f44a));

        record.findViewById(R.id.record_tab_speed).performClick();
        int[][] speeds = {{R.id.record_speed_slow, 50, 50}, {R.id.record_button_video_only, 50, 100},
                {R.id.record_button_audio_only, 100, 50}, {R.id.record_speed_fast, 100, 200}, {R.id.record_button_video_audio, 200, 200}};
        for (int[] speed : speeds) {
            record.findViewById(speed[0]).performClick();
            assertEquals(speed[1] / 100f, lipp.videoSpeed, 0);
            assertEquals(speed[2] / 100f, lipp.audioSpeed, 0);
        }

        // a speed change plays the lipp; a tap on the video stops it, another plays it again
        TextureVideoView video = (TextureVideoView) record.findViewById(R.id.record_video_view);
        assertTrue(video.isPlaying());
        record.findViewById(R.id.record_video_area).performClick();
        assertFalse(video.isPlaying() || plays(lipp.getVoiceFile(0).getPath()));
        record.findViewById(R.id.record_video_area).performClick();
        assertTrue(video.isPlaying() && plays(lipp.getVoiceFile(0).getPath()));
    }

    @Test
    public void exportsTheStickeredLippAsMixedVideoThenOpensPreShare() throws Exception {
        RecordActivity record = openLocal(3);
        record.findViewById(R.id.record_tab_stickers).performClick();
        addSticker(record, R.id.record_stickers_hands);
        record.findViewById(R.id.record_bt_next).performClick();
        settle();
        settle();

        PreShareActivity preShare = next(PreShareActivity.class);
        assertEquals(lipp.mixedVideo, ((Lipp) preShare.getIntent().getSerializableExtra("Lipp")).mixedVideo);
        assertEquals("mixed-video.mp4", lipp.mixedVideo.getName());
        assertEquals(Arrays.asList("480", "480", "audio"), Arrays.asList(probe(lipp.mixedVideo.getPath())).subList(1, 4));
        assertEquals(3000, Integer.parseInt(probe(lipp.mixedVideo.getPath())[0]), 300);
        // the sticker is drawn in the middle of the video
        assertFalse(Arrays.equals(RecorderDevice.pixel(lipp.originalVideo.getPath(), 240, 240),
                RecorderDevice.pixel(lipp.mixedVideo.getPath(), 240, 240)));
    }

    @Test
    public void exportsAgainAfterASpeedChange() throws Exception {
        RecordActivity record = openLocal(3);
        record.findViewById(R.id.record_bt_next).performClick();
        settle();
        PreShareActivity preShare = next(PreShareActivity.class);
        shadowOf(preShare).clickMenuItem(android.R.id.home);
        returnTo(record, preShare);

        record.findViewById(R.id.record_tab_speed).performClick();
        record.findViewById(R.id.record_speed_slow).performClick();
        record.findViewById(R.id.record_bt_next).performClick();
        settle();
        assertFalse(record.isFinishing());
        next(PreShareActivity.class);
        assertEquals(6000, Integer.parseInt(probe(lipp.mixedVideo.getPath())[0]), 300);
    }

    @Test
    public void changedSongReplacesTheOldOneAndTheNextLippStartsAtItsBeginning() throws Exception {
        File tune = RecorderDevice.song(tmp.getRoot(), "tune.m4a", 20);
        File other = RecorderDevice.song(tmp.getRoot(), "other.m4a", 20);
        RecorderDevice.SONGS.put(1L, new String[]{tune.getPath(), "A", "Tune"});
        RecorderDevice.SONGS.put(2L, new String[]{other.getPath(), "B", "Other"});
        ActivityController<RecordActivity> controller = open(RecorderDevice.localVideo(tmp.getRoot(), 4));
        RecordActivity record = controller.get();
        record.findViewById(R.id.record_tab_music).performClick();
        chooseSong(record, R.id.record_music_choose, "Tune");
        slide((HorizontalScrollView) record.findViewById(R.id.record_scroll_music), 200);
        chooseSong(record, R.id.record_button_change, "Other");

        record.findViewById(R.id.record_video_area).performClick();
        assertTrue(plays(other.getPath()));
        assertFalse(plays(tune.getPath()));
        record.findViewById(R.id.record_button_remove).performClick();
        assertFalse(lipp.hasMusic());

        assertTrue(lipp.trackStartTime > 0);
        record.findViewById(R.id.record_bt_back).performClick();
        assertTrue(record.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(0, lipp.trackStartTime);
    }
}

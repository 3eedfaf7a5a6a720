/*
 * Checks on temporary files that FMODUtils derives a sibling path with the extension swapped,
 * copies the bytes exactly, and returns false when the source does not exist.
 */
package com.qualavel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A plain Application replaces the app's own application class here, so none of its startup runs
 * for this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FMODUtilsTest {

    /**
     * The folder and every file in it are deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesAFileAndRenamesItsExtension() throws Exception {
        File voice = tmp.newFile("voice.mp3");
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        // voice.mp3 with EXTENSION_WAV must give voice.wav, in the same folder as the source.
        File wav = new File(FMODUtils.getFilePathAs(voice, FMODUtils.EXTENSION_WAV));
        assertEquals(new File(tmp.getRoot(), "voice.wav"), wav);

        assertTrue(FMODUtils.copyFile(voice.getPath(), wav.getPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(wav.toPath()));
        // This overload takes Files rather than path strings; a missing source has to give false
        // instead of throwing.
        assertFalse(FMODUtils.copyFile(new File(tmp.getRoot(), "missing"), wav));
    }
}

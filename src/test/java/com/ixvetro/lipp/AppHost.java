/*
 * A single Robolectric test that opens the app the way a launcher tap would. It starts the test
 * server, grants storage, builds LauncherActivity, and moves through each activity that is started
 * until one starts nothing more. It then prints the visible texts of that last screen and writes
 * its drawn decor view to a PNG file.
 */
package com.ixvetro.lipp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvetro.lipp.activity.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;

import com.ixvetro.lipp.host.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's host here: opens the app as a tap on its icon would, under Robolectric.
 * It grants storage as a user would, follows the screens the app opens, prints the texts of the
 * screen it lands on and writes a PNG of it (target/screen.png). Run with scripts/start-app.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Test
    public void open() throws Exception {
        // Started before any screen is built.
        TestHost.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        // setup() takes the activity through create, start and resume.
        Activity screen = Robolectric.buildActivity(LauncherActivity.class, tap).setup().get();
        // Each screen that has started another is replaced by the result of TestHost.openNext
        // until none is pending.
        while (shadowOf(screen).peekNextStartedActivity() != null) {
            screen = TestHost.openNext(screen);
        }
        // Waits, then runs whatever was posted to the main looper in the meantime, before the
        // texts are read.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; at 360x640 dp and xhdpi (density 2)
        // that is 720x1280 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Depth-first and in child order; a view that is not VISIBLE hides its whole subtree, and
     * empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

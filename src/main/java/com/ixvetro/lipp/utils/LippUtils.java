/*
 * Static helpers grouped into nested classes. The top level checks for version changes and
 * validates input, Device answers screen, network and country queries, Media handles durations,
 * playback speed, copying, downloads, image files and deletion, and Share sends videos and text to
 * other apps. Media's stream writers go through writeStream and close, which close both ends
 * whatever happens. Share builds on Media.copyFile to place a public copy before handing out a
 * file Uri. Failures are mostly reported as false, 0 or null, with the exception logged or printed
 * rather than thrown.
 */
package com.ixvetro.lipp.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.utils.log.Log;
import com.qualavel.android.FMODUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class LippUtils {

    /********************************************************************************************
     * FIELDS
     ********************************************************************************************/
    // Not "lastVersionCode": DatabaseHelper reads that legacy key to wipe old installs
    private static final String KEY_APP_VERSION_CODE = "appVersionCode";

    /**
     * The package targeted by the two share-to-package helpers at the end of Share.
     */
    private static final String PACKAGE_INSTAGRAM = "com.instagram.android";

    /**
     * Set on both video share intents and also passed to the media scanner.
     */
    private static final String MIME_TYPE_MP4 = "video/mp4";

    /**
     * Minimum length accepted by isPasswordValid; no other rule is checked.
     */
    private static final int PASSWORD_MIN_LENGTH = 6;

    /********************************************************************************************
     * METHODES
     ********************************************************************************************/

    /**
     * @return true on the first launch after the version code changed (not on the first install)
     */
    public static boolean isAppUpdated(Context context) {
        boolean updated = false;
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            SharedPreferences preferences = LippApplication.getInstance(context).getSharedPreferences();
            // A missing key means a first install, which gives false; a stored 41 with a current
            // 42 gives true.
            updated = preferences.contains(KEY_APP_VERSION_CODE) && preferences.getInt(KEY_APP_VERSION_CODE, 0) != versionCode;
            // The code is stored on every call, so only the first call after an update returns
            // true.
            preferences.edit().putInt(KEY_APP_VERSION_CODE, versionCode).apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return updated;
    }

    public static String getFacebookPageUrl(String pageId) {
        // Plain concatenation; pageId is appended exactly as given.
        return "https://www.facebook.com/" + pageId;
    }

    public static boolean isValidEmail(String email) {
        // Null or empty fails before the pattern runs, and the platform email pattern must match
        // the whole string.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPasswordValid(String password) {
        // Only the length is checked, counted in UTF-16 units; null fails.
        return password != null && password.length() >= PASSWORD_MIN_LENGTH;
    }

    public static boolean containsKeySharedPreference(Context context, String key) {
        return LippApplication.getInstance(context).getSharedPreferences().contains(key);
    }

    /**
     * Progress bars animated over a whole duration get one step per pixel of the screen width.
     */
    public static int getProgressBarMax(Context context) {
        return Device.getScreenWidth(context);
    }

    public static class Device {

        public static int dip2Px(Context context, float dip) {
            // Rounds to the nearest pixel: 10 dip at density 2.75 gives 27.5 + 0.5, so 28 px.
            return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
        }

        public static boolean isConnected(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // There is no active network when offline, which gives false.
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        /**
         * ISO country of the SIM, else of the network, else of the locale; lower case, never null.
         */
        public static String getCountryCode(Context context) {
            String countryCode = null;
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                countryCode = tm.getSimCountryIso();
                if (TextUtils.isEmpty(countryCode)) {
                    countryCode = tm.getNetworkCountryIso();
                }
            }
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = Locale.getDefault().getCountry();
            }
            // Lower-cased with a fixed locale so the result doesn't depend on the device language;
            // it is empty if no source had a country.
            return countryCode.toLowerCase(Locale.US);
        }

        public static String getUniqueIdentifier(Context context) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        public static boolean isLongDevice(Context context) {
            // Masks the long-screen bits out of screenLayout and compares them with the YES value.
            int screenLong = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
            return screenLong == Configuration.SCREENLAYOUT_LONG_YES;
        }

        public static int getScreenWidth(Context context) {
            return context.getResources().getDisplayMetrics().widthPixels;
        }

        public static int getScreenHeight(Context context) {
            return context.getResources().getDisplayMetrics().heightPixels;
        }
    }

    public static class Media {

        /**
         * @return the duration in ms, 0 if it can't be read
         */
        public static long getMediaFileDuration(File file) {
            long duration = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getPath());
                // A missing duration makes parseLong throw on null, so the catch leaves the
                // duration at 0.
                duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                Log.log(Log.LOG.WARNING, "No duration for " + file + ": " + e);
            } finally {
                try {
                    // Release errors are ignored so that a duration already read is still
                    // returned.
                    retriever.release();
                } catch (Exception ignore) {
                }
            }
            return duration;
        }

        /**
         * Playback speed needs Android 6.0; setting it starts a player, so a paused one is paused again.
         */
        public static void setMediaPlayerSpeed(MediaPlayer mediaPlayer, float speed) {
            // Below API 23 nothing happens and the speed stays as it was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    boolean playing = mediaPlayer.isPlaying();
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
                    if (!playing) {
                        mediaPlayer.pause();
                    }
                } catch (Exception e) {
                    Log.log(Log.LOG.WARNING, "Speed " + speed + " not applied: " + e);
                }
            }
        }

        public static boolean copyFile(File input, File output) {
            // Delegates to the imported utility class; Share relies on its result to decide
            // whether the copy is scanned.
            return FMODUtils.copyFile(input, output);
        }

        /**
         * @return the path of the file with its extension replaced, e.g. ("a/MD.mp4", ".tmp.mp4") gives "a/MD.tmp.mp4"
         */
        public static String getFilePathAs(File file, String extension) {
            return FMODUtils.getFilePathAs(file, extension);
        }

        /**
         * Deletes every file and sub directory of the directory, which itself stays.
         */
        public static boolean deleteDirectoryContents(File directory) {
            // Depth-first: each sub directory is emptied before its own delete. One failure makes
            // the result false, but deletion carries on.
            boolean success = true;
            File[] files = directory.listFiles();
            // listFiles gives null for a non-directory or an unreadable one, and that counts as
            // success.
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        success &= deleteDirectoryContents(file);
                    }
                    success &= file.delete();
                }
            }
            return success;
        }

        public static boolean copyFromContentResolverUriToFile(Context context, Uri uri, File file) {
            try {
                // openInputStream may throw for an unknown uri, which gives false; writeStream
                // closes the stream it receives.
                return writeStream(context.getContentResolver().openInputStream(uri), file, null);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Copies a raw resource into the file and gives the file the mode, e.g. "0755".
         */
        public static void copyRawFile(Context context, int resId, File file, String mode) {
            if (writeStream(context.getResources().openRawResource(resId), file, null)) {
                try {
                    // chmod runs only after a successful copy, and waitFor blocks until it ends.
                    Runtime.getRuntime().exec(new String[]{"chmod", mode, file.getPath()}).waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * @return false if the download failed or the task was cancelled meanwhile
         */
        public static boolean downloadFile(String url, File file, AsyncTask task) {
            boolean success = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Allows 10 s for connecting and 10 s per read; a timeout is an IOException and
                // gives false.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Any status other than 200 returns false without opening the file.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    success = writeStream(connection.getInputStream(), file, task);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    // Disconnects in finally whether or not the body was read.
                    connection.disconnect();
                }
            }
            return success;
        }

        /**
         * Draws the view, at its size, into a PNG file.
         */
        public static boolean generateImageFromView(View view, File file) {
            try {
                // A view that hasn't been laid out has width or height 0, which makes createBitmap
                // throw; the catch turns that into false.
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                return writePNG(bitmap, file);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Scales the image to width x height into a PNG file, which may be the input file.
         */
        public static boolean resizeImage(File input, File output, int width, int height) {
            Bitmap bitmap = BitmapFactory.decodeFile(input.getPath());
            // An input that can't be decoded gives null and then false; the decode completes
            // before the output stream is opened.
            return bitmap != null && writePNG(Bitmap.createScaledBitmap(bitmap, width, height, true), output);
        }

        private static boolean writePNG(Bitmap bitmap, File file) {
            OutputStream output = null;
            try {
                output = new FileOutputStream(file);
                // PNG is lossless, so the quality of 100 has no effect.
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                close(output);
            }
        }

        /**
         * Writes the stream into the file and closes it; stops and returns false when the task is cancelled.
         */
        private static boolean writeStream(InputStream input, File file, AsyncTask task) {
            boolean success = false;
            OutputStream output = null;
            try {
                output = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int count;
                // Set true before the loop so that an empty stream counts as success.
                success = true;
                while ((count = input.read(buffer)) != -1) {
                    // Cancellation is checked after each read and before its write, so a cancelled
                    // download leaves a partial file and returns false.
                    if (task != null && task.isCancelled()) {
                        success = false;
                        break;
                    }
                    output.write(buffer, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } finally {
                // Both ends are closed here even on error, so callers never close the input
                // themselves.
                close(input);
                close(output);
            }
            return success;
        }

        /**
         * Close errors are swallowed because the outcome is already decided by then.
         */
        private static void close(java.io.Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Files are handed to other apps with Uri.fromFile, so shared videos are first copied to the
     * public Movies folder.
     */
    public static class Share {

        public static void shareVideoToPackage(Activity activity, File videoFile, String packageName) {
            if (videoFile != null) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(MIME_TYPE_MP4);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
                // Restricted to one package: if it isn't installed, startActivity throws and the
                // user is sent to that package's store page.
                intent.setPackage(packageName);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LauncherActivity.goToStorePage(activity, packageName);
                }
            }
        }

        public static void shareFile(Activity activity, File file) {
            if (file != null) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(MIME_TYPE_MP4);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                // A chooser without a title lets the user pick any app that accepts MP4.
                activity.startActivity(Intent.createChooser(intent, null));
            }
        }

        /**
         * Copies the video into Movies/<app name>/ and has the media scanner list it. The name comes
         * from the video's modification time, so saving the same video again reuses its copy.
         *
         * @return the public copy, null if the video is missing or the copy failed
         */
        public static File saveVideoFileToPublicVideoFolder(Context context, File videoFile) {
            File publicVideo = null;
            if (videoFile != null && videoFile.exists()) {
                // Spaces become dashes so the app name can serve as both folder name and file
                // prefix.
                String appName = context.getString(R.string.app_name).replaceAll(" ", "-");
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), appName);
                folder.mkdirs();
                // App name "My App" and modification time 1500 give My-App-1500.mp4; a video
                // modified later gets a new name.
                File file = new File(folder, appName + "-" + videoFile.lastModified() + ".mp4");
                if (Media.copyFile(videoFile, file)) {
                    // The scan makes the copy visible to media apps; the callback is null because
                    // nothing waits for it.
                    MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{MIME_TYPE_MP4}, null);
                    publicVideo = file;
                }
            }
            return publicVideo;
        }

        /**
         * Saves the lipp's mixed video once and keeps the copy in lipp.publicVideo.
         */
        public static File saveLippToPublicVideoFolder(Context context, Lipp lipp) {
            // Saves again when there is no earlier copy or it has been deleted from the public
            // folder; the result is null if the mixed video is missing.
            if (lipp.publicVideo == null || !lipp.publicVideo.exists()) {
                lipp.publicVideo = saveVideoFileToPublicVideoFolder(context, lipp.mixedVideo);
            }
            return lipp.publicVideo;
        }

        public static void shareLippToInstagram(Activity activity, Lipp lipp) {
            // A null from the save makes shareVideoToPackage do nothing.
            shareVideoToPackage(activity, saveLippToPublicVideoFolder(activity, lipp), PACKAGE_INSTAGRAM);
        }

        public static void shareCloudLippToInstagram(Activity activity, CloudLipp cloudLipp) {
            // Uses the best quality already cached, which the save then copies out of the cache.
            File videoFile = cloudLipp.getLocalVideoForQuality(activity, cloudLipp.getBestQualityInCache(activity));
            shareVideoToPackage(activity, saveVideoFileToPublicVideoFolder(activity, videoFile), PACKAGE_INSTAGRAM);
        }

        public static void shareProfile(Context context) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The saved user's username fills the share_profile_message string.
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_profile_message, LippUser.load(context).username));
            context.startActivity(Intent.createChooser(intent, null));
        }
    }
}

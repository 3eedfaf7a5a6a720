/*
 * Starts the app and holds static navigation helpers that other screens call to open each screen.
 * On creation it records an open-app event, adding the app-link path when there is one. It then
 * waits for the external-storage write permission and routes to home when a saved user loads, or
 * to login when none does. The goTo helpers start screens from an Activity, mostly with slide or
 * fade overrides and an optional shared-element animation. The launch helpers start screens from
 * any Context and all pass through launch(), which places MainActivity beneath the target when a
 * user is saved. Request-code constants let callers tell which screen returned in
 * onActivityResult.
 */
package com.ixvetro.lipp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import bolts.AppLinks;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.fragment.CloudUsersFragment;
import com.ixvetro.lipp.core.model.CloudCategory;
import com.ixvetro.lipp.core.model.CloudChannel;
import com.ixvetro.lipp.core.model.CloudHashtag;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.Lippable;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.log.Log;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves both as the launcher screen and as a holder of static helpers. The helpers take the
 * caller's Activity or Context and cannot read this instance's state.
 */
public class LauncherActivity extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult. Callers compare them in onActivityResult to
     * know which screen returned, so each value must stay distinct; they run from 1 to 9.
     */
    public static final int REQUEST_RECORD = 1;
    public static final int REQUEST_SETTINGS = 2;
    public static final int REQUEST_TV = 3;
    public static final int REQUEST_MY_LIPPS = 4;
    public static final int REQUEST_PREVIEW = 5;
    public static final int REQUEST_PROFILE_LIPPS = 6;
    public static final int REQUEST_PICK_VIDEO = 7;
    public static final int REQUEST_TRIM = 8;
    public static final int REQUEST_RECORD_VIDEO = 9;
    /**
     * Launcher-shortcut actions. goHome maps each one to a MainActivity tab, and any other action,
     * including none, keeps the default tab.
     */
    private static final String ACTION_SHORTCUT_CHANNELS = "com.ixvetro.lipp.shortcuts.channels";
    private static final String ACTION_SHORTCUT_DISCOVER = "com.ixvetro.lipp.shortcuts.discover";
    private static final String ACTION_SHORTCUT_CONTEST = "com.ixvetro.lipp.shortcuts.contest";
    private static final String ACTION_SHORTCUT_PROFILE = "com.ixvetro.lipp.shortcuts.profile";
    /**
     * Code that matches the storage permission callback in onRequestPermissionsResult. It is
     * separate from the activity request codes above.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the launch did not come through an inbound app link. In that case the open
        // event is tracked with an empty property map.
        Uri targetUrl =
                AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        HashMap<String, String> props = new HashMap<>();
        if (targetUrl != null) {
            Log.log(Log.LOG.INFO, "Activity", "App Link Target URL: " + targetUrl.toString());
            // Only the URL path is recorded, so the host and query are dropped: a link with path
            // /p yields a from value of "/p".
            props.put(getString(R.string.stat_param_from), targetUrl.getPath());
        }

        // Tracked on every creation, before the permission check, so the open is counted even if
        // the user then denies permission and the activity finishes.
        LippApplication.track(getString(R.string.stat_event_open_app), props);

        if (LippUtils.isAppUpdated(this)) {
        }

        // Navigation waits on this permission. If it is already granted, proceed runs at once;
        // otherwise the system dialog appears and proceed or finish runs from the callback.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            proceed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first result is read, because a single permission was requested. An empty
            // array from a cancelled dialog counts as a denial and closes the launcher without
            // navigating.
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    proceed();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Goes home with isNewAccount false when a saved user loads, otherwise to login. Both targets
     * start in a cleared task, so this launcher does not stay behind them.
     */
    private void proceed() {
        final LippUser me = LippUser.load(this);
        if (me != null) {
            goHome(this, false);
        } else {
            goToLogin(this);
        }
    }

    /**
     * Starts the recorder under REQUEST_RECORD, with the Lippable stored under its class name as
     * the extra key. A given thumbnail is shared as "transition:thumbnail", so the receiving
     * layout needs a view with that name for the animation to join; a null thumbnail means a plain
     * start.
     */
    public static void goToRecorder(Activity from, Lippable lippable, View thumbnail) {
        Intent intent = new Intent(from, RecordActivity.class);
        intent.putExtra(Lippable.class.getName(), lippable);
        if (thumbnail == null) {
            from.startActivityForResult(intent,REQUEST_RECORD);
        } else {
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(from, Pair.create(thumbnail,
                            "transition:thumbnail"));
            ActivityCompat.startActivityForResult(from, intent, REQUEST_RECORD, options.toBundle());
        }

        // Applies in both branches, after the start call.
        from.overridePendingTransition(R.anim.full_slide_left_in,R.anim.half_slide_left_out);
    }

    /**
     * Same as above, with no shared element.
     */
    public static void goToRecorder(Activity from, Lippable lippable) {
        goToRecorder(from, lippable, null);
    }

    /**
     * From a non-Activity Context the intent needs NEW_TASK. launch() then decides whether
     * MainActivity goes beneath it.
     */
    public static void launchRecorder(Context from, CloudLippVideo cloudLippVideo) {
        Intent intent = new Intent(from, RecordActivity.class);
        intent.putExtra(CloudLippVideo.class.getName(), cloudLippVideo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(from, intent);
    }

    /**
     * Logs out any saved user first, so later launch or proceed calls see no user. The login
     * screen then opens in a cleared task, and the zero overrides make the switch instant.
     */
    public static void goToLogin(Activity from) {
        LippUser lippUser = LippUser.load(from);
        if (lippUser != null) {
            lippUser.logout(from);
        }

        Intent intent = new Intent(from, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        from.startActivity(intent);
        from.overridePendingTransition(0,0);
    }

    /**
     * Sign-up path that carries only a token; the overload below carries a login and password pair
     * instead.
     */
    public static void goToChooseUsername(Activity from, String fbToken) {
        from.startActivity(ChooseUsernameActivity.newIntent(from, fbToken));
        from.overridePendingTransition(R.anim.full_slide_left_in, R.anim.half_slide_left_out);
    }

    public static void goToChooseUsername(Activity from, String login, String password) {
        from.startActivity(ChooseUsernameActivity.newIntent(from, login, password));
        from.overridePendingTransition(R.anim.full_slide_left_in, R.anim.half_slide_left_out);
    }

    /**
     * Opens the email connect screen with the same side slide as the username screens.
     */
    public static void goToEmailConnect(Activity from) {
        from.startActivity(EmailConnectActivity.newIntent(from));
        from.overridePendingTransition(R.anim.full_slide_left_in, R.anim.half_slide_left_out);
    }



    /**
     * Needs a saved user, because its id and username are sent to Crashlytics before home opens.
     * The tab comes from the calling activity's own intent action; for example, the contest
     * shortcut action selects TAB_CONTEST.
     */
    public static void goHome(Activity from, boolean isNewAccount) {
        final LippUser me = LippUser.load(from);
        Crashlytics.setUserIdentifier(me.id);
        Crashlytics.setUserName(me.username);

        Intent intent = from.getIntent();

        int tabIndex = MainActivity.TAB_DEFAULT;
        if (ACTION_SHORTCUT_CHANNELS.equals(intent.getAction())) {
            tabIndex = MainActivity.TAB_CHANNELS;
        } else if(ACTION_SHORTCUT_DISCOVER.equals(intent.getAction())) {
            tabIndex = MainActivity.TAB_DISCOVER;
        } else if(ACTION_SHORTCUT_CONTEST.equals(intent.getAction())) {
            tabIndex = MainActivity.TAB_CONTEST;
        } else if(ACTION_SHORTCUT_PROFILE.equals(intent.getAction())) {
            tabIndex = MainActivity.TAB_PROFILE;
        }

        Intent mainIntent = MainActivity.newIntent(from, tabIndex);
        // Clearing the task removes the launcher and any login screens, so MainActivity becomes
        // the root and Back leaves the app.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        from.startActivity(mainIntent);
        from.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        // Only for a freshly created account, the follow screen is started right after the home
        // intent.
        if (isNewAccount) {
            goToStarFollow(from);
        }
    }

    /**
     * Because the target is MainActivity itself, launch() starts it directly instead of stacking a
     * second home underneath.
     */
    public static void launchHome(Context from, int tabIndex) {
        Intent intent = MainActivity.newIntent(from, tabIndex);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(from, intent);
    }

    /**
     * Flags every intent passed here to start in a new task with its existing task cleared.
     * ActivityNotFoundException propagates, and the store, social and invite helpers below catch
     * it to fall back.
     */
    public static void goToView(Activity from, Intent intent) throws ActivityNotFoundException {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        from.startActivity(intent);
    }

    /**
     * Opens the URI in a Custom Tab with the app's toolbar colors and the page title shown.
     */
    public static void goToBrowse(Activity from, Uri uri) throws ActivityNotFoundException {
        CustomTabsIntent intent = new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(from,R.color.blue_lipp))
                .setSecondaryToolbarColor(ContextCompat.getColor(from,R.color.pink_dark_lipp))
                .setShowTitle(true)
                .build();
        intent.launchUrl(from,uri);
    }

    /**
     * Opens any handler for the URL. It goes through launch(), so with a saved user a MainActivity
     * is placed beneath it.
     */
    public static void launchBrowse(Context from, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(from, intent);
    }

    /**
     * The page URL is the service endpoint resource with the relative page path appended as plain
     * text.
     */
    public static void goToUpload(Activity from) {
        goToBrowse(from, Uri.parse(from.getString(R.string.service_endpoint) + from.getString(R.string.url_page_upload)));
    }

    public static void goToTerms(Activity from) {
        goToBrowse(from, Uri.parse(from.getString(R.string.service_endpoint) + from.getString(R.string.url_page_terms)));
    }

    public static void goToFeedBack(Activity from) {
        // The feedback URL comes from a single resource with no endpoint prefix.
        goToBrowse(from, Uri.parse(from.getString(R.string.url_feedback)));
    }

    /**
     * Tries the store app's details URI first. If no activity handles it, the same package id
     * opens as a web page in a Custom Tab.
     */
    public static void goToStorePage(Activity from, String packageName) {
        try {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            goToView(from, storeIntent);
        } catch (android.content.ActivityNotFoundException e) {
            goToBrowse(from, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    /**
     * Points the store page at this app's own package name.
     */
    public static void goToStorePage(Activity from) {
        goToStorePage(from, from.getPackageName());
    }

    /**
     * The package lookup throws when the native app is missing, which jumps straight to the web
     * page from LippUtils. Catching Exception also covers an ActivityNotFoundException from
     * goToView.
     */
    public static void goToFacebookPage(Activity from, String pageId) {
        try {
            from.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
            goToView(from, fbIntent);
        } catch (Exception e) {
            goToBrowse(from, Uri.parse(LippUtils.getFacebookPageUrl(pageId)));
        }
    }

    /**
     * The app branch pins the intent to the package with setPackage, so the http URI cannot
     * resolve to a browser there, and uses the /_u/ path form. The web fallback uses the plain
     * user path.
     */
    public static void goToInstagramUser(Activity from, String user) {
        try {
            from.getPackageManager().getPackageInfo("com.instagram.android", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://instagram.com/_u/" + user));
            intent.setPackage("com.instagram.android");
            goToView(from, intent);
        } catch (Exception e) {
            goToBrowse(from, Uri.parse("http://instagram.com/" + user));
        }
    }

    /**
     * Always opens in the browser tab; there is no native-app attempt.
     */
    public static void goToTwitterUser(Activity from, String user) {
        goToBrowse(from, Uri.parse("https://twitter.com/" + user));
    }

    /**
     * Makes no install check: the https URI may resolve to the app or to a browser. Only when
     * nothing handles it does the store page for the app's package open.
     */
    public static void goToSnapchatUser(Activity from, String user) {
        try {
            goToView(from, new Intent(Intent.ACTION_VIEW, Uri.parse("https://snapchat.com/add/" + user)));
        } catch (Exception e) {
            goToStorePage(from, "com.snapchat.android");
        }
    }

    /**
     * Shares a text invite that contains the user's name, restricted to packageName. If that
     * package has no matching activity, the send throws and the store page for the same package
     * opens instead; for example, inviteFromWhatsapp then shows that package's store listing.
     */
    public static void inviteFromPackage(Activity from, LippUser lippUser, String packageName) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, from.getString(R.string.add_friends_message,lippUser.username));
            share.setType("text/plain");
            share.setPackage(packageName);
            goToView(from, share);
        } catch (Exception e) {
            goToStorePage(from, packageName);
        }
    }

    public static void inviteFromSnapchat(Activity from, LippUser lippUser) {
        inviteFromPackage(from, lippUser, "com.snapchat.android");
    }

    public static void inviteFromMessenger(Activity from, LippUser lippUser) {
        inviteFromPackage(from, lippUser, "com.facebook.orca");
    }

    public static void inviteFromWhatsapp(Activity from, LippUser lippUser) {
        inviteFromPackage(from, lippUser, "com.whatsapp");
    }

    /**
     * The query extra is added only when it is non-empty, so both null and "" start SearchActivity
     * with no query. A given toolbar is shared as "transition:toolbar".
     */
    public static void goToSearch(Activity from, String query, View toolbar) {
        final Intent intent = new Intent(from, SearchActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        if (!TextUtils.isEmpty(query)) {
            intent.putExtra(SearchManager.QUERY, query);
        }
        if (toolbar != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(from, Pair.create(toolbar,
                            "transition:toolbar"));
            ActivityCompat.startActivity(from, intent, options.toBundle());
        } else {
            from.startActivity(intent);
        }
        from.overridePendingTransition(R.anim.full_slide_left_in,R.anim.half_slide_left_out);
    }

    public static void goToPickVideo(Activity from) {
        Intent i;
        try {
            i = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

            from.startActivityForResult(i, REQUEST_PICK_VIDEO);
        } catch (ActivityNotFoundException exception) {
            i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("video/*");
            from.startActivityForResult(i, REQUEST_PICK_VIDEO);
        }

        LippApplication.track(from, R.string.stat_event_pick_video);
    }

    /**
     * Asks a camera app for a clip of at most 30 seconds, since EXTRA_DURATION_LIMIT is in
     * seconds. The record event is tracked only after the start succeeds. With no camera app,
     * control moves to the picker, which tracks a pick event instead.
     */
    public static void goToRecordVideo(Activity from) {
        try {
            Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            i.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);

            from.startActivityForResult(i, REQUEST_RECORD_VIDEO);
            LippApplication.track(from, R.string.stat_event_record_video);
        } catch (ActivityNotFoundException exception) {
            goToPickVideo(from);
        }
    }

    /**
     * The caller chooses the request code, so the chosen music comes back under whatever code it
     * passed.
     */
    public static void goToMusic(Activity from, int requestCode) {
        Intent intent = new Intent(from, MusicActivity.class);
        from.startActivityForResult(intent, requestCode);
        from.overridePendingTransition(R.anim.slide_up_in, R.anim.scale_out);
    }

    /**
     * The request code also comes from the caller rather than from this class's constants.
     */
    public static void goToPreShareLipp(Activity from, Lipp lipp, int request) {
        from.startActivityForResult(PreShareActivity.newIntent(from, lipp), request);
        from.overridePendingTransition(R.anim.full_slide_left_in, R.anim.scale_out);
    }

    public static void goToShareLipp(Activity from, Lipp lipp) {
        from.startActivity(ShareActivity.newIntent(from, lipp));
        from.overridePendingTransition(R.anim.slide_up_in,R.anim.scale_out);
    }

    /**
     * Same share screen as above, but for a cloud lipp, tagged with the source it came from.
     */
    public static void goToShareCloudLipp(Activity from, CloudLipp cloudLipp, LippService.Source source) {
        from.startActivity(ShareActivity.newIntent(from, cloudLipp, source));
        from.overridePendingTransition(R.anim.slide_up_in,R.anim.scale_out);
    }

    /**
     * The result returns under RecordActivity.REQUEST_TEXT, not a code of this class. No
     * transition override follows, so only the default or the shared-element animation plays.
     */
    public static void goToRecorderEditText(Activity from, View thumbnail, int textPosition) {
        Intent intent = new Intent(from, RecorderEditTextActivity.class);
        intent.putExtra(RecorderEditTextActivity.ARG_TEXT_POSITION, textPosition);
        if (thumbnail == null) {
            from.startActivityForResult(intent, RecordActivity.REQUEST_TEXT);
        } else {
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(from, Pair.create(thumbnail,
                            "transition:thumbnail"));
            ActivityCompat.startActivityForResult(from, intent,
                    RecordActivity.REQUEST_TEXT, options.toBundle());
        }
    }

    public static void goToAddFriendsChoice(Activity from) {
        final Intent intent = new Intent(from, AddFriendsChoiceActivity.class);
        from.startActivity(intent);
        from.overridePendingTransition(R.anim.slide_up_in, R.anim.scale_out);
    }

    /**
     * The type is sent as its ordinal, so UsersActivity must decode it with the same enum order;
     * reordering the constants changes what stored values mean. FACEBOOK and SEARCH slide in from
     * the side, and every other type slides up.
     */
    public static void goToUsers(Activity from, CloudUsersFragment.UsersFragmentType usersType, CloudUser cloudUser) {
        Intent intent = new Intent(from, UsersActivity.class);
        intent.putExtra(UsersActivity.ARG_USERS_TYPE, usersType.ordinal());
        intent.putExtra(UsersActivity.ARG_CLOUD_USER, cloudUser);
        from.startActivity(intent);
        switch (usersType) {
            case FACEBOOK:
            case SEARCH:
                from.overridePendingTransition(R.anim.full_slide_left_in, R.anim.half_slide_left_out);
                break;
            default:
                from.overridePendingTransition(R.anim.slide_up_in, R.anim.scale_out);
        }
    }

    public static void goToContacts(Activity from) {
        from.startActivity(ContactsActivity.newIntent(from));
        from.overridePendingTransition(R.anim.full_slide_left_in, R.anim.half_slide_left_out);
    }

    /**
     * Loads the saved user itself and hands it to the TV screen, so callers pass only the source.
     */
    public static void goToMyLipps(Activity from, LippService.Source source) {
        from.startActivityForResult(TVActivity.newIntent(from, LippUser.load(from), source), REQUEST_MY_LIPPS);
        from.overridePendingTransition(R.anim.full_slide_left_in, R.anim.half_slide_left_out);
    }

    /**
     * Starts the TV screen from a Context at a given lipp id, routed through launch().
     */
    public static void launchMyLipps(Context from, String firstLippId, LippService.Source source) {
        final Intent intent = TVActivity.newIntent(from, firstLippId, source);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(from, intent);
    }

    public static void goToProfileLipps(Activity from, CloudUser cloudUser, LippService.Source source) {
        from.startActivityForResult(TVActivity.newIntent(from, cloudUser, source), REQUEST_PROFILE_LIPPS);
        from.overridePendingTransition(R.anim.slide_up_in, R.anim.scale_out);
    }

    /**
     * Passes TVActivity a window of the list: items before the first one whose id matches
     * firstCloudLippId are skipped, and at most 100 are kept from there on. For example, with 250
     * items and the match at index 10, indices 10 to 109 are sent. If no id matches, the list sent
     * is empty.
     */
    public static void goToProfileLipps(Activity from, ArrayList<CloudLipp> cloudLipps, String firstCloudLippId, LippService.Source source, ImageView thumbnail) {
        // Keep at most 100 lipps, starting from the selected one
        ArrayList<CloudLipp> shrinkedCloudLipps = new ArrayList<>();
        boolean add = false;
        for (CloudLipp cloudLipp : cloudLipps) {
            // Once set, the flag stays true, so every later item is eligible whatever its id,
            // including duplicates of the first id.
            if (!add && cloudLipp.getId().equals(firstCloudLippId)) {
                add = true;
            }
            if (add && shrinkedCloudLipps.size() < 100) {
                shrinkedCloudLipps.add(cloudLipp);
            }
        }

        // A null thumbnail gives a plain start; otherwise the thumbnail is shared as
        // "transition:TVVideoArea", the name the other TV entries use.
        Intent intent = TVActivity.newIntentCloudLipps(from, shrinkedCloudLipps, firstCloudLippId, source);
        if (thumbnail != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(from, Pair.create(thumbnail,
                            "transition:TVVideoArea"));
            ActivityCompat.startActivityForResult(from, intent, REQUEST_PROFILE_LIPPS, options.toBundle());
        } else {
            from.startActivityForResult(intent, REQUEST_PROFILE_LIPPS);
        }

        from.overridePendingTransition(R.anim.slide_up_in, R.anim.scale_out);
    }

    public static void goToSettings(Activity from) {
        Intent intent = new Intent(from, SettingsActivity.class);
        from.startActivityForResult(intent, REQUEST_SETTINGS);
        from.overridePendingTransition(R.anim.slide_up_in, R.anim.scale_out);
    }

    /**
     * Opens the TV screen over a list of videos positioned at the current id, and the result
     * returns under REQUEST_PREVIEW.
     */
    public static void goToPreview(Activity from, ArrayList<CloudLippVideo> cloudLippVideos, String currentCloudLippVideoId, LippService.Source source, View thumbnail) {
        Intent intent = TVActivity.newIntent(from, cloudLippVideos, currentCloudLippVideoId, source);
        if (thumbnail != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(from, Pair.create(thumbnail,
                            "transition:TVVideoArea"));
            ActivityCompat.startActivityForResult(from, intent, REQUEST_PREVIEW, options.toBundle());
        } else {
            from.startActivityForResult(intent, REQUEST_PREVIEW);
        }

        from.overridePendingTransition(R.anim.slide_up_in, R.anim.scale_out);
    }

    /**
     * A given profile picture is shared as "transition:picture". With none, a plain start is used;
     * the side slide applies either way.
     */
    public static void goToProfile(Activity from, CloudUser cloudUser, View profilePicture) {
        Intent intent = OtherProfileActivity.newIntent(from, cloudUser);
        if (profilePicture == null) {
            from.startActivity(intent);
        } else {
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(from, Pair.create(profilePicture,
                            "transition:picture"));
            ActivityCompat.startActivity(from, intent, options.toBundle());
        }

        from.overridePendingTransition(R.anim.full_slide_left_in, R.anim.half_slide_left_out);
    }

    /**
     * Opens a profile from only the user id, routed through launch().
     */
    public static void launchProfile(Context from, String cloudUserId) {
        Intent intent = OtherProfileActivity.newIntent(from, cloudUserId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(from, intent);
    }

    /**
     * No transition override, and the result returns under REQUEST_TRIM. The gallery flag is
     * passed on to TrimActivity unchanged.
     */
    public static void goToTrim(Activity from, Uri data, boolean fromGallery) {
        from.startActivityForResult(TrimActivity.newIntent(from,data,fromGallery), REQUEST_TRIM);
    }

    /**
     * Channel playback returns under REQUEST_TV and uses the same shared name and slide-up as the
     * other TV entries.
     */
    public static void goToTV(Activity from, CloudChannel cloudChannel, View thumbnail) {
        Intent intent = TVActivity.newIntent(from, cloudChannel);
        if (thumbnail != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(from, Pair.create(thumbnail,
                            "transition:TVVideoArea"));
            ActivityCompat.startActivityForResult(from, intent, REQUEST_TV, options.toBundle());
        } else {
            from.startActivityForResult(intent, REQUEST_TV);
        }

        from.overridePendingTransition(R.anim.slide_up_in, R.anim.scale_out);
    }

    /**
     * Opens a channel from its link string rather than a channel object.
     */
    public static void launchTV(Context from, String cloudChannelLink) {
        final Intent intent = TVActivity.newIntent(from, cloudChannelLink);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(from, intent);
    }

    public static void launchCategory(Context from, CloudCategory cloudCategory, @ColorInt int color) {
        Intent intent = CategoryActivity.newIntent(from, cloudCategory, color);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(from, intent);
    }

    /**
     * Uses the pink_lipp color resource when the caller gives no color.
     */
    public static void launchCategory(Context from, CloudCategory cloudCategory) {
        launchCategory(from, cloudCategory, ContextCompat.getColor(from, R.color.pink_lipp));
    }

    /**
     * Same category screen from an Activity, with an optional toolbar shared as
     * "transition:toolbar".
     */
    public static void goToCategory(Activity from, CloudCategory cloudCategory, int backgroundColor, View toolbar) {
        Intent intent = CategoryActivity.newIntent(from, cloudCategory, backgroundColor);

        if (toolbar != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(from, Pair.create(toolbar,
                            "transition:toolbar"));
            ActivityCompat.startActivity(from, intent, options.toBundle());
        } else {
            from.startActivity(intent);
        }

        from.overridePendingTransition(R.anim.full_slide_left_in,R.anim.half_slide_left_out);
    }

    /**
     * The common last step for every launch helper. With a saved user, any target other than
     * MainActivity is started as a fresh stack on top of a new MainActivity, so Back lands on
     * home; an intent with no component, such as launchBrowse's ACTION_VIEW, counts as non-main.
     * Without a saved user, the target is dropped and the app's launch entry starts instead.
     */
    public static void launch(Context from, Intent intent) {
        if (LippUser.load(from) != null) {
            if (intent.getComponent() == null
                    || !intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                TaskStackBuilder.create(from)
                        .addNextIntent(new Intent(from, MainActivity.class))
                        .addNextIntent(intent)
                        .startActivities();
            } else {
                from.startActivity(intent);
            }
        } else {
            from.startActivity(from.getPackageManager()
                    .getLaunchIntentForPackage(from.getApplicationContext().getPackageName()));
        }

    }

    /**
     * Opens a hashtag screen tinted with the given color, sliding in from the side.
     */
    public static void goToCloudHashtag(Activity from, CloudHashtag cloudHashtag, @ColorInt int color) {
        from.startActivity(CloudHashtagActivity.newIntent(from, cloudHashtag, color));
        from.overridePendingTransition(R.anim.full_slide_left_in,R.anim.half_slide_left_out);
    }

    public static void goToCommunity(Activity from) {
        from.startActivity(CommunityActivity.newIntent(from));
        from.overridePendingTransition(R.anim.slide_up_in, R.anim.scale_out);
    }

    /**
     * Also reached from goHome when isNewAccount is true.
     */
    public static void goToStarFollow(Activity from) {
        from.startActivity(new Intent(from, StarFollowActivity.class));
        from.overridePendingTransition(R.anim.full_slide_left_in,R.anim.half_slide_left_out);
    }
}

/*
 * Hosts a settings screen whose content is chosen by an XML resource id passed as an intent extra
 * and handed to a preference fragment. The main screen fills the profile text fields from the
 * locally stored user and sends each edit to the server through ServicesManager. It also offers
 * logout, a two-step account deletion, and picture or cover selection. The notifications screen
 * fetches the switch states from the server and sends each toggle back. Picture and cover picks
 * share a temp file: its Uri is kept in a field between openImageIntent and onActivityResult, and
 * either the camera writes into it or gallery content is copied into it before upload.
 */
package com.ixvetro.lipp.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.InputType;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudUserLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudUserNotificationsLippServiceResponse;
import com.ixvetro.lipp.core.server.response.LippServiceResponse;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.ixvetro.lipp.utils.log.Log;
import com.parse.ParseInstallation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseAppbarActivity {
    /**
     * Key shared by the activity's intent extra and the fragment's argument bundle; both carry the
     * XML resource id that decides which screen is shown.
     */
    private static final String EXTRA_XML_ROOT = "XML_ROOT";

    /**
     * Result code set just before finishing after logout is confirmed; it differs from RESULT_OK
     * (-1) and RESULT_CANCELED (0), so the caller can tell the session ended.
     */
    public static final int RESULT_LOGOUT = 2;

    /**
     * Result code set only after the server reports the account deletion succeeded.
     */
    public static final int RESULT_DELETE = 3;

    /**
     * Request codes passed to startActivityForResult and also used to name the temp image file, so
     * the picture uses "img_11" and the cover uses "img_12".
     */
    private static final int REQUEST_PICTURE        = 11;
    private static final int REQUEST_COVER          = 12;

    /**
     * The same fragment class serves both screens, and the resource id switch in
     * onCreatePreferences decides the behavior. It listens both for local text edits and for the
     * server's notification-settings responses.
     */
    public static class SettingsPreferenceFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, LippService.CloudUserNotificationsListener
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            // Relies on arguments set by newInstance; a fragment built with the plain constructor
            // has no arguments bundle here.
            int root = getArguments().getInt(EXTRA_XML_ROOT);

            // Inflation must come before the findPreference lookups below, which would otherwise
            // find nothing.
            addPreferencesFromResource(root);

            // Only these two resource ids get extra setup; any other root just shows the inflated
            // preferences.
            switch (root)
            {
                case R.xml.settings:
                    Preference appVersionPref = getPreferenceScreen().findPreference("app_version");
                    if (appVersionPref != null)
                    {
                        appVersionPref.setSummary(getString(R.string.app_name) + " 4.7.2");
                    }

                    // Each text preference is prefilled from the stored user and routed to
                    // onPreferenceChange; the null checks let the XML omit any of these keys.
                    EditTextPreference editTextPreference = (EditTextPreference) getPreferenceScreen().findPreference("profile_displayname");
                    if(editTextPreference != null)
                    {
                        editTextPreference.setText(LippUser.load(getContext()).displayName);
                        editTextPreference.setOnPreferenceChangeListener(this);
                    }

                    editTextPreference = (EditTextPreference) getPreferenceScreen().findPreference("profile_description");
                    if(editTextPreference != null)
                    {
                        editTextPreference.setText(LippUser.load(getContext()).description);
                        editTextPreference.setOnPreferenceChangeListener(this);
                    }

                    // When socialLinks is null, the three link fields keep whatever text they
                    // already held but still get the change listener, so edits are still sent.
                    boolean hasLinks = LippUser.load(getContext()).socialLinks != null;
                    editTextPreference = (EditTextPreference) getPreferenceScreen().findPreference("profile_instagram");
                    if(editTextPreference != null)
                    {
                        if(hasLinks)
                        {
                            editTextPreference.setText(LippUser.load(getContext()).socialLinks.INSTAGRAM);
                        }
                        editTextPreference.setOnPreferenceChangeListener(this);
                    }

                    editTextPreference = (EditTextPreference) getPreferenceScreen().findPreference("profile_snapchat");
                    if(editTextPreference != null)
                    {
                        if(hasLinks)
                        {
                            editTextPreference.setText(LippUser.load(getContext()).socialLinks.SNAPCHAT);
                        }
                        editTextPreference.setOnPreferenceChangeListener(this);
                    }

                    editTextPreference = (EditTextPreference) getPreferenceScreen().findPreference("profile_twitter");
                    if(editTextPreference != null)
                    {
                        if(hasLinks)
                        {
                            editTextPreference.setText(LippUser.load(getContext()).socialLinks.TWITTER);
                        }
                        editTextPreference.setOnPreferenceChangeListener(this);
                    }
                    break;

                // The switches start disabled and are re-enabled only by
                // onCloudUserNotificationsEnd once server values arrive. The casts require these
                // keys to exist in the XML as SwitchPreferenceCompat.
                case R.xml.settings_notifications:
                    ( (SwitchPreferenceCompat) findPreference("notifications_newfriend") ).setEnabled(false );
                    ( (SwitchPreferenceCompat) findPreference("notifications_like") ).setEnabled(false );
                    ( (SwitchPreferenceCompat) findPreference("notifications_likestages") ).setEnabled(false );
                    ( (SwitchPreferenceCompat) findPreference("notifications_viewstages") ).setEnabled(false );
                    ( (SwitchPreferenceCompat) findPreference("notifications_fbfriends") ).setEnabled(false );

                    // When offline, the switches stay disabled for this visit and only a snackbar
                    // explains why.
                    if(LippUtils.Device.isConnected(getContext()))
                    {
                        // Passing this routes the fetched states to onCloudUserNotificationsEnd.
                        ServicesManager.getInstance(getContext()).lippService_Notifications(this);
                    }
                    else
                    {
                        ((BaseActivity)getActivity()).showSnackBar(R.string.lipp_network_error);
                    }
                    break;
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference)
        {
            // handled records whether this method consumed the click. The two stat fields are
            // filled only by the notification switch cases and drive the analytics event after the
            // switch.
            boolean handled = false;
            String statPropertyType = null;
            String statPropertyValue = null;
            // Captured as a final local so the anonymous dialog listeners below can use it when a
            // button is pressed.
            final Context context = getContext();

            // A switch on a String key throws NullPointerException if a clicked preference has no
            // key.
            switch (preference.getKey())
            {
                // Logout happens only from the dialog's positive button; the negative button just
                // dismisses.
                case "profile_logout":
                    handled = true;
                    new AlertDialog.Builder(getContext(), R.style.Theme_Lipp_Dialog)
                        .setTitle(R.string.settings_profile_logout_title)
                        .setMessage(R.string.settings_profile_logout_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Unregistering is started without waiting: its response is only
                                // logged, so the result, finish and local logout below run
                                // whatever the server answers.
                                ServicesManager.getInstance(context).lippService_DeviceUnRegister(new LippService.LippServiceResponseListener()
                                {
                                    @Override
                                    public void onLippServiceResponseEnd(LippServiceResponse lippServiceResponse, java.lang.Exception e)
                                    {
                                        Log.log(Log.LOG.INFO, "Now");
                                    }
                                });

                                LippApplication.track(context, R.string.stat_event_logout);
                                // The result is set before finish so the caller receives
                                // RESULT_LOGOUT. The local logout then runs with the captured
                                // context, since finish only schedules teardown.
                                getActivity().setResult(RESULT_LOGOUT);
                                getActivity().finish();
                                LippUser.load(context).logout(context);
                            }})
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }}).create().show();
                    break;
                // Deletion takes two confirmations: a yes/no dialog, then a second dialog in which
                // the user must type their username.
                case "profile_delete":
                    handled = true;
                    new AlertDialog.Builder(context, R.style.Theme_Lipp_Dialog)
                        .setTitle(R.string.settings_profile_delete_title)
                        .setMessage(R.string.settings_profile_delete_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                final EditText input = new EditText(context);
                                // 16dp is converted to pixels and used as the left and right
                                // padding of the input in setView.
                                final int inputMargin = LippUtils.Device.dip2Px(context, 16f);
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                new AlertDialog.Builder(context, R.style.Theme_Lipp_Dialog)
                                    .setTitle(R.string.settings_profile_delete_title)
                                    .setMessage(R.string.settings_profile_delete_message_confirmation)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Both sides are lowercased, so typing "ABC" matches a
                                            // stored "abc". On a mismatch the dialog just closes
                                            // and nothing is sent.
                                            if(input.getText().toString().toLowerCase().equals(LippUser.load(context).username.toLowerCase()) == false) return;

                                            // The loading state is switched on before the async
                                            // call, and deleteListener switches it off on every
                                            // outcome.
                                            if(LippUtils.Device.isConnected(context))
                                            {
                                                ((SettingsActivity) getActivity()).setLoading(true);
                                                ServicesManager.getInstance(context).lippService_DeleteAccount(deleteListener);
                                            }
                                            else
                                            {
                                                ((BaseActivity)getActivity()).showSnackBar(R.string.lipp_network_error);
                                            }
                                        }})
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing
                                        }})
                                    .setView(input, inputMargin, 0, inputMargin, 0)
                                    .create()
                                    .show();
                            }})
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }}).create().show();
                    break;

                // The activity opens the chooser because the result comes back to the activity's
                // onActivityResult, keyed by this request code.
                case "profile_picture":
                    handled = true;
                    ((SettingsActivity)getActivity()).openImageIntent(REQUEST_PICTURE);
                    break;

                case "profile_cover":
                    handled = true;
                    ((SettingsActivity)getActivity()).openImageIntent(REQUEST_COVER);
                    break;

                // Opens a second instance of this activity on the notifications root. Its slide-in
                // animation is undone by the matching slide-out chosen in finish.
                case "notifications":
                    handled = true;
                    getActivity().startActivity(SettingsActivity.newIntent(getContext(), R.xml.settings_notifications));
                    getActivity().overridePendingTransition(R.anim.full_slide_left_in, R.anim.half_slide_left_out);
                    break;

                // The switch's checked state is read for the stat value and sent as the new
                // setting. The switch is disabled until the response handler re-enables it, which
                // stops repeated toggles while a request is pending.
                case "notifications_newfriend":
                    handled = true;
                    statPropertyType = getString(R.string.stat_param_value_settings_notification_newfriend);
                    SwitchPreferenceCompat sp = (SwitchPreferenceCompat) findPreference("notifications_newfriend");
                    statPropertyValue = new Boolean( sp.isChecked() ).toString();
                    sp.setEnabled(false );
                    // Passing this sends the reply to onCloudUserNotificationsEnd, which resets
                    // all five switches from the server result. After an error the switches are
                    // not re-enabled.
                    ServicesManager.getInstance(getContext()).lippService_Notifications(LippService.NotificationType.NEW_FRIEND, sp.isChecked(), this);
                    break;

                case "notifications_like":
                    handled = true;
                    statPropertyType = getString(R.string.stat_param_value_settings_notification_like);
                    sp = (SwitchPreferenceCompat) findPreference("notifications_like");
                    statPropertyValue = new Boolean( sp.isChecked() ).toString();
                    sp.setEnabled(false );
                    ServicesManager.getInstance(getContext()).lippService_Notifications(LippService.NotificationType.LIKE, sp.isChecked(), this);
                    break;

                case "notifications_likestages":
                    handled = true;
                    statPropertyType = getString(R.string.stat_param_value_settings_notification_likestages);
                    sp = (SwitchPreferenceCompat) findPreference("notifications_likestages");
                    statPropertyValue = new Boolean( sp.isChecked() ).toString();
                    sp.setEnabled(false );
                    ServicesManager.getInstance(getContext()).lippService_Notifications(LippService.NotificationType.LIKE_STAGES, sp.isChecked(), this);
                    break;

                case "notifications_viewstages":
                    handled = true;
                    statPropertyType = getString(R.string.stat_param_value_settings_notification_viewstages);
                    sp = (SwitchPreferenceCompat) findPreference("notifications_viewstages");
                    statPropertyValue = new Boolean( sp.isChecked() ).toString();
                    sp.setEnabled(false );
                    ServicesManager.getInstance(getContext()).lippService_Notifications(LippService.NotificationType.VIEW_STAGES, sp.isChecked(), this);
                    break;

                case "notifications_fbfriends":
                    handled = true;
                    statPropertyType = getString(R.string.stat_param_value_settings_notification_fbfriends);
                    sp = (SwitchPreferenceCompat) findPreference("notifications_fbfriends");
                    statPropertyValue = new Boolean( sp.isChecked() ).toString();
                    sp.setEnabled(false );
                    ServicesManager.getInstance(getContext()).lippService_Notifications(LippService.NotificationType.FB_FRIENDS, sp.isChecked(), this);
                    break;
            }

            // Only the notification switch cases set a type, so logout, delete, picture and
            // navigation clicks log no settings-change event here. For example, turning on the
            // like switch logs the like type with value "true".
            if(statPropertyType != null)
            {
                StatPropertiesHelper statProperties = new StatPropertiesHelper(getContext());
                statProperties.type(statPropertyType);
                if(statPropertyValue != null)
                    statProperties.value(statPropertyValue);
                LippApplication.track(getContext(), R.string.stat_event_settings_change, statProperties.build());
            }

            // Keys not handled here fall through to the superclass handling.
            return handled || super.onPreferenceTreeClick(preference);
        }

        /**
         * Shared by all five profile-edit paths. The activity is checked for null because the
         * server reply can arrive after the fragment is detached.
         */
        private LippService.CloudUserListener updateInfoListener = new LippService.CloudUserListener()
        {
            @Override
            public void onCloudUserEnd(CloudUserLippServiceResponse cloudUserLippServiceResponse, Exception e)
            {
                Activity activity = getActivity();
                if(activity != null)
                {
                    if(e == null)
                    {
                        ((BaseActivity)activity).showSnackBar(R.string.settings_profile_updated);
                    }
                    else
                    {
                        ServicesManager.getInstance(activity).handleLippServiceError(activity, e);
                    }
                }
            }
        };

        /**
         * Handles the delete reply: it clears the loading state first, then on success tears down
         * the session and on failure reports the error.
         */
        private LippService.CloudUserListener deleteListener = new LippService.CloudUserListener()
        {
            @Override
            public void onCloudUserEnd(CloudUserLippServiceResponse cloudUserLippServiceResponse, Exception e)
            {
                Activity activity = getActivity();
                if(activity != null)
                {
                    ((SettingsActivity)activity).setLoading(false);
                    if(e == null)
                    {
                        LippApplication.track(getContext(),
                                            R.string.stat_event_delete_account);

                        //Remove lippUserId from installation table
                        ParseInstallation.getCurrentInstallation().put("lippUserId", "");
                        // The Parse installation's lippUserId is set to an empty string and saved
                        // in the background without waiting for the save.
                        ParseInstallation.getCurrentInstallation().saveInBackground();

                        ServicesManager.getInstance(activity).lippService_DeviceUnRegister(new LippService.LippServiceResponseListener()
                        {
                            @Override
                            public void onLippServiceResponseEnd(LippServiceResponse lippServiceResponse, java.lang.Exception e)
                            {
                                Log.log(Log.LOG.INFO, "Now");
                            }
                        });

                        // The local logout runs before RESULT_DELETE is set and the activity
                        // finishes. The device unregister above is fire-and-forget, as in the
                        // logout path.
                        LippUser.load(activity).logout(activity);
                        activity.setResult(RESULT_DELETE);
                        activity.finish();
                    }
                    else
                    {
                        // The failure uses a delete-specific message, and the activity stays open
                        // so the user can retry.
                        ServicesManager.getInstance(activity).handleLippServiceError(activity, e, R.string.settings_profile_delete_error);
                    }
                }
            }
        };

        @Override
        public boolean onPreferenceChange(Preference preference, Object o)
        {
            // Returns true only for the five profile keys. Returning true lets the preference keep
            // the new text right away, before the server confirms; other keys reject the change.
            boolean handled = false;

            switch (preference.getKey())
            {
                case "profile_displayname":
                    handled = true;
                    // null marks the field that is not being changed. The value is cast to String
                    // because these are text preferences.
                    ServicesManager.getInstance(getContext()).lippService_UpdateInfo((String)o, null, updateInfoListener);
                    break;

                case "profile_description":
                    handled = true;
                    ServicesManager.getInstance(getContext()).lippService_UpdateInfo(null, (String)o, updateInfoListener);
                    break;

                case "profile_instagram":
                    handled = true;
                    ServicesManager.getInstance(getContext()).lippService_setSocialLink(LippService.SocialLinkType.INSTAGRAM, (String)o, updateInfoListener);
                    break;

                case "profile_snapchat":
                    handled = true;
                    ServicesManager.getInstance(getContext()).lippService_setSocialLink(LippService.SocialLinkType.SNAPCHAT, (String)o, updateInfoListener);
                    break;

                case "profile_twitter":
                    handled = true;
                    ServicesManager.getInstance(getContext()).lippService_setSocialLink(LippService.SocialLinkType.TWITTER, (String)o, updateInfoListener);
                    break;
            }

            return handled;
        }

        /**
         * The root id goes into the arguments bundle, which the framework keeps when it recreates
         * the fragment.
         */
        public static SettingsPreferenceFragment newInstance(int xmlRoot)
        {
            SettingsPreferenceFragment settingsPreferenceFragment = new SettingsPreferenceFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(EXTRA_XML_ROOT, xmlRoot);
            settingsPreferenceFragment.setArguments(arguments);
            return settingsPreferenceFragment;
        }

        /**
         * Reached both by the initial fetch and by every toggle. Each reply rewrites all five
         * switches from the server result and re-enables them, so the server's view wins over the
         * local click.
         */
        @Override
        public void onCloudUserNotificationsEnd(CloudUserNotificationsLippServiceResponse cloudUserNotificationsLippServiceResponse, Exception e)
        {
            // For example, a result with LIKES false leaves the like switch unchecked and enabled.
            if(e == null)
            {
                SwitchPreferenceCompat sp;
                sp = (SwitchPreferenceCompat) findPreference("notifications_newfriend");
                sp.setChecked(cloudUserNotificationsLippServiceResponse.result.NEW_FRIEND );
                sp.setEnabled(true );

                sp = (SwitchPreferenceCompat) findPreference("notifications_like");
                sp.setChecked(cloudUserNotificationsLippServiceResponse.result.LIKES );
                sp.setEnabled(true );

                sp = (SwitchPreferenceCompat) findPreference("notifications_likestages");
                sp.setChecked(cloudUserNotificationsLippServiceResponse.result.LIKES_STAGES );
                sp.setEnabled(true );

                sp = (SwitchPreferenceCompat) findPreference("notifications_viewstages");
                sp.setChecked(cloudUserNotificationsLippServiceResponse.result.VIEWS );
                sp.setEnabled(true );

                sp = (SwitchPreferenceCompat) findPreference("notifications_fbfriends");
                sp.setChecked(cloudUserNotificationsLippServiceResponse.result.FB_FRIENDS );
                sp.setEnabled(true );
            }
            else
            {
                ServicesManager.getInstance(getActivity()).handleLippServiceError(getActivity(), e);
            }

        }
    }

    /**
     * Callers pass R.xml.settings or R.xml.settings_notifications. onCreate and finish both fall
     * back to R.xml.settings when the extra is missing.
     */
    public static Intent newIntent(Context context, int xmlRoot)
    {
        Intent i = new Intent(context, SettingsActivity.class);
        i.putExtra(EXTRA_XML_ROOT, xmlRoot);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        // actionBar is a field inherited from the base activity.
        actionBar.setDisplayHomeAsUpEnabled(true);

        int xmlRoot = getIntent().getIntExtra(EXTRA_XML_ROOT, R.xml.settings);

        // Any root other than the main settings gets the notifications title.
        setTitle( (xmlRoot == R.xml.settings)?R.string.settings_title:R.string.settings_category_notifications);

        // replace keeps a single fragment in the container, built for the same root read from the
        // intent.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, SettingsPreferenceFragment.newInstance(xmlRoot)).commit();

        // This default result stands unless the logout or delete paths later overwrite it.
        setResult(RESULT_OK);
    }

    @Override
    public void finish()
    {
        // overridePendingTransition right after finish sets the exit animation. The main screen
        // scales and slides down, while the notifications screen slides back to the right,
        // mirroring how it was opened.
        super.finish();

        int xmlRoot = getIntent().getIntExtra(EXTRA_XML_ROOT, R.xml.settings);

        overridePendingTransition(  (xmlRoot == R.xml.settings)?R.anim.scale_in:R.anim.half_slide_right_in
                                    , (xmlRoot == R.xml.settings)?R.anim.slide_down_out:R.anim.full_slide_right_out);
    }

    /**
     * Holds the temp file Uri between launching the chooser and handling its result. If it is
     * lost, onActivityResult rebuilds the same path from the request code.
     */
    private Uri outputFileUri;
    /**
     * Builds a chooser that lists a gallery pick alongside one explicit intent per camera app,
     * then launches it with the request code.
     */
    private void openImageIntent(int requestType)
    {
        String intentTitle;

        switch (requestType)
        {
            case REQUEST_COVER:
                intentTitle = getString(R.string.settings_profile_cover_title);
                break;

            default:
                intentTitle = getString(R.string.settings_profile_picture_title);
                break;
        }

        // Determine Uri of camera image to save.
        final File tempFile = getTempFile(requestType);
        // The stale file is deleted so that, after the chooser returns, a non-empty file means a
        // camera wrote it; the isCamera test in onActivityResult depends on this.
        tempFile.delete();
        // The Uri is taken before the camera intents are built, because each one carries it as
        // EXTRA_OUTPUT.
        outputFileUri = Uri.fromFile(tempFile);

        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // One explicit intent per camera activity, each carrying EXTRA_OUTPUT, so the chosen
        // camera writes its image into the temp file.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, intentTitle);

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        // The request code routes the result back to onActivityResult and, there, selects the file
        // name and the upload call.
        startActivityForResult(chooserIntent, requestType);
    }

    private File getTempFile(int requestType)
    {
        // The directory sits under external storage and is named after the app name with spaces
        // replaced by hyphens, so "My App" becomes "My-App". The mkdirs result is not checked.
        File root = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name).replaceAll(" ","-") + File.separator);
        root.mkdirs();
        // For example, REQUEST_COVER gives "img_12" inside that directory.
        final String fname = "img_" + requestType;
        return new File(root, fname);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_PICTURE:
            case REQUEST_COVER:
                if (resultCode == Activity.RESULT_OK) {
                    File selectedImage;

                    // The field is rebuilt from the request code when it is null, giving the same
                    // path openImageIntent used.
                    if(outputFileUri == null)
                        outputFileUri = Uri.fromFile(getTempFile(requestCode));

                    // The file has content only if a camera wrote it: openImageIntent deleted it
                    // before launching (the platform may create it empty for the camera's Uri).
                    final boolean isCamera = new File(outputFileUri.getPath()).length() > 0;

                    selectedImage = new File(outputFileUri.getPath());

                    // For a gallery pick, the content behind the returned Uri is copied into the
                    // same temp file, so both sources end up at one path.
                    if (!isCamera && data != null)
                    {
                        LippUtils.Media.copyFromContentResolverUriToFile(this,
                                                                            data.getData(),
                                                                            selectedImage);
                    }

                    if(selectedImage.exists())
                    {
                        //Try to add mime type extension
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        // With inJustDecodeBounds set, only the header is read: outMimeType is
                        // filled without decoding any pixels.
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(selectedImage.getPath(), opt);

                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        // For example, "image/jpeg" gives "jpg", so "img_11" becomes "img_11.jpg".
                        // An unknown type gives null, and the file is left without a suffix.
                        String extension = mime.getExtensionFromMimeType(opt.outMimeType);

                        File newSelectedImage = new File(selectedImage.getPath() + ((extension != null) ? "." + extension : ""));
                        // If the rename fails, the unrenamed path is uploaded instead.
                        if(selectedImage.renameTo(newSelectedImage))
                            selectedImage = newSelectedImage;

                        switch(requestCode)
                        {
                            case REQUEST_COVER:
                                ServicesManager.getInstance(this).lippService_UpdateCover(selectedImage.getPath(), new LippService.CloudUserListener()
                                {
                                    @Override
                                    public void onCloudUserEnd(CloudUserLippServiceResponse cloudUserLippServiceResponse, Exception e)
                                    {
                                        // The snackbar message depends only on whether an
                                        // exception came back.
                                        showSnackBar((e==null)?R.string.settings_profile_cover_success:R.string.settings_profile_cover_error);
                                    }
                                });
                                break;

                            // The picture change is tracked as soon as the upload starts; the
                            // cover path logs no stat event.
                            case REQUEST_PICTURE:
                                StatPropertiesHelper statProperties = new StatPropertiesHelper(this);
                                statProperties.type(R.string.stat_param_value_settings_picture);
                                LippApplication.track(this,
                                                        R.string.stat_event_settings_change,
                                                        statProperties.build());

                                ServicesManager.getInstance(this).lippService_UpdatePicture(selectedImage.getPath(), new LippService.CloudUserListener()
                                {
                                    @Override
                                    public void onCloudUserEnd(CloudUserLippServiceResponse response, Exception e)
                                    {
                                        showSnackBar((e==null)?R.string.settings_profile_picture_success:R.string.settings_profile_picture_error);
                                    }
                                });
                                break;
                        }
                    }
                }
                break;
        }

        // super runs for every request code, including the two handled here, so other results
        // still reach the base class.
        super.onActivityResult( requestCode, resultCode, data );
    }
}

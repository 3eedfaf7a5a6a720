/*
 * Sets up process-wide services when the app starts: crash reporting, a shared ORM database helper
 * held in a static field, cache cleanup, Parse with the device language saved on its installation,
 * the current Lipp, the default font, the Facebook SDK and analytics. Every static track overload
 * ends in track(String, HashMap), which sends one event to Facebook (once its logger exists), to
 * Amplitude and to the Crashlytics log. Other components reach the instance through getInstance
 * and start uploads through startLippUploadIntentService.
 */
package com.ixvetro.lipp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.StringRes;

import com.amplitude.api.Amplitude;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.PendingLipp;
import com.ixvetro.lipp.core.model.helper.DatabaseHelper;
import com.ixvetro.lipp.core.model.helper.QualitableCloudObjectCacheCleaner;
import com.ixvetro.lipp.core.server.LippUploadIntentService;
import com.ixvetro.lipp.utils.LippUtils;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.parse.Parse;
import com.parse.ParseInstallation;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Must be the application class declared in the manifest, because getInstance casts the
 * application context to this type.
 */
public class LippApplication extends Application {

  /********************************************************************************************
   * FIELDS
   ********************************************************************************************/
  private Lipp lipp = null;

  /**
   * Static so code without a LippApplication reference can reach the database. It is set in
   * onCreate and cleared in onTerminate, and is null outside that span.
   */
  public static DatabaseHelper dbHelper;
  /**
   * Stays null until initStats runs at the end of onCreate; track checks it and skips Facebook
   * while it is null.
   */
  private static AppEventsLogger fbEventsLogger = null;

  /********************************************************************************************
   * METHODES
   ********************************************************************************************/
  @Override
  public void onCreate() {
    super.onCreate();

    // CRASHLYTICS
    Fabric.with(this, new Crashlytics());

    /** Database */
    dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
    new QualitableCloudObjectCacheCleaner(this).start();

    /** Lipps */
    LippUploadIntentService.startCacheCleaner(this);

    /** Parse */
    Parse.initialize(new Parse.Configuration.Builder(this).applicationId(getString(R.string.parse_app_id)).clientKey(getString(R.string.parse_client_key)).server(getString(R.string.parse_server_url)).build());
    // The device's language code, such as "en", is put on the installation before saveInBackground
    // so that the save sends it.
    ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
    currentInstallation.put("language", Locale.getDefault().getLanguage());
    currentInstallation.saveInBackground(); //Call saveInBackground after you set key-value pairs


    /** Lipp */
    lipp = new Lipp(this);

    /** Font **/
    CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath(getString(R.string.font_panton_bold)).build());

    /** Facebook SDK **/
    FacebookSdk.sdkInitialize(this);

    /** Analytics **/
    initStats();
  }

  /**
   * Returns null only when ctx is null. Any other context yields its application object, and the
   * cast throws ClassCastException if that object is not a LippApplication.
   */
  public static LippApplication getInstance(Context ctx) {
    LippApplication app = null;
    if (ctx != null) {
      app = (LippApplication) ctx.getApplicationContext();
    }
    return app;
  }

  /**
   * Null until onCreate has built it.
   */
  public Lipp getCurrentLipp() {
    return lipp;
  }

  /**
   * Uses a private preferences file named after this class's fully qualified name, so every caller
   * of this overload shares the same file.
   */
  public SharedPreferences getSharedPreferences() {
    return getSharedPreferences(LippApplication.class.getName(), Context.MODE_PRIVATE);
  }

  /** Analytics */

  private void initStats() {
    // Facebook and Amplitude analytics
    String deviceID = LippUtils.Device.getUniqueIdentifier(this);
    fbEventsLogger = AppEventsLogger.newLogger(this);
    // The device identifier from LippUtils is passed to Amplitude's initialize along with the
    // token, which ties this device's events to it.
    Amplitude.getInstance().initialize(this, getString(R.string.amplitude_token), deviceID).enableForegroundTracking(this);
  }

  /**
   * Every other track overload ends here. A null map is replaced with an empty one so that events
   * without properties still log. Each entry is copied into a Bundle for Facebook and into a
   * JSONObject for Amplitude and the Crashlytics line.
   */
  public static void track(String eventName, HashMap<String, String> properties) {
    if (properties == null) {
      properties = new HashMap<>();
    }
    JSONObject jsonProperties = new JSONObject();
    Bundle bundle = new Bundle();
    // FACEBOOK AND AMPLITUDE PROPERTIES
    Set<String> keys = properties.keySet();
    for(String key : keys) {
      bundle.putString(key, properties.get(key));
      try {
        // A JSONException is swallowed, so an entry that cannot be stored is left out of the
        // Amplitude and Crashlytics copies but still reaches the Bundle.
        jsonProperties.put(key, properties.get(key));
      } catch (JSONException e) {}
    }
    // FACEBOOK
    if (fbEventsLogger != null) {
      fbEventsLogger.logEvent(eventName, bundle);
    }
    // AMPLITUDE
    Amplitude.getInstance().logEvent(eventName, jsonProperties);
    // CRASHLYTICS
    Crashlytics.log("STAT : " + eventName + " | " + jsonProperties.toString());
  }

  /**
   * The string resource is resolved through ctx, so ctx must be non-null. The resolved text
   * becomes the event name sent to every sink.
   */
  public static void track(Context ctx, @StringRes int event, HashMap<String, String> properties) {
    track(ctx.getString(event), properties);
  }

  public static void track(Context ctx, @StringRes int event) {
    track(ctx.getString(event));
  }

  public static void track(String eventName) {
    track(eventName, null);
  }

  @Override
  public void onTerminate() {
    // Android does not call onTerminate on production devices, so this release and the nulling of
    // dbHelper happen only in emulated processes.
    OpenHelperManager.releaseHelper();
    dbHelper = null;
    super.onTerminate();
  }

  /** Lipp Upload Service */
  public static void startLippUploadIntentService(Context context, PendingLipp pendingLipp) {
    // The intent comes from the service's own factory. pendingLipp may be null, which is what the
    // single-argument overload below passes.
    Intent intent = LippUploadIntentService.newIntent(context, pendingLipp);
    context.startService(intent);
  }
  public static void startLippUploadIntentService(Context context) {
    startLippUploadIntentService(context, null);
  }
}

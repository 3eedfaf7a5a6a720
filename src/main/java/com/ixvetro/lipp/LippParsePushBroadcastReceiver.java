/*
 * Extends Parse push handling. A push may carry a "target" string in its JSON data, in the form
 * type or type/argument. Receipt and opening are both reported to analytics with the type. On
 * open, known types route to a home tab or a specific screen. A category or video missing from the
 * local store is fetched from the server first, and a missing argument or failed fetch falls back
 * to a home tab. Unknown types use the base class behavior. Notifications get the app color,
 * lights, vibration and a bundled sound.
 */
package com.ixvetro.lipp;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.activity.MainActivity;
import com.ixvetro.lipp.core.model.CloudCategory;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudCategoryLippServiceResponse;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class LippParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {

  /**
   * Returns the optional "target" field of the push's JSON data, or null when it is absent or the
   * data is not valid JSON.
   */
  @Nullable
  private String getTarget(Intent intent) {
    JSONObject data;
    String target = null;
    try {
      data = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
      target = data.optString("target", null);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return target;
  }

  @Override
  protected void onPushReceive(final Context context, Intent intent) {
    // The base class handles the push first; this override only adds tracking.
    super.onPushReceive(context, intent);
    String target = getTarget(intent);
    String type = null;
    if (!TextUtils.isEmpty(target)) {
      // The limit of 2 keeps any further slashes in the argument: "profile/a/b" gives ["profile",
      // "a/b"], and "discover" gives just ["discover"].
      String[] params = target.split("/", 2);
      type = params[0];
    }
    // type is null when the push has no target, and it is tracked that way.
    LippApplication.track(context, R.string.stat_event_notification_received, new StatPropertiesHelper(context).type(type).build());
  }

  @Override
  protected void onPushOpen(final Context context, Intent intent) {
    String target = getTarget(intent);
    String type = null;

    // Each recognised type sets this. Unrecognised or missing targets fall through to the base
    // class behavior below.
    boolean isHandled = false;
    if (!TextUtils.isEmpty(target)) {
      String[] params = target.split("/", 2);
      type = params[0];

      //region CATEGORY
      if (type.equals("category")) {
        isHandled = true;

        if (params.length == 2) {
          String categoryObjectId = params[1];
          // The category is looked up locally first, and it is fetched from the server only when
          // that lookup returns null.
          final CloudCategory category = CloudCategory.load(categoryObjectId);

          if (category == null) {
            // The callback runs after onPushOpen has returned. An error, a null response or a null
            // result opens the Discover tab instead.
            ServicesManager.getInstance(context).lippService_CloudCategory(categoryObjectId, new LippService.CloudCategoryListener() {
              @Override
              public void onCloudCategoryEnd(CloudCategoryLippServiceResponse response, Exception e) {
                if (e == null && response != null && response.result != null) {
                  goToCategory(context, response.result);
                } else {
                  LauncherActivity.launchHome(context, MainActivity.TAB_DISCOVER);
                }
              }
            });
          } else {
            goToCategory(context, category);
          }
        } else {
          // A bare "category" without an ID opens the Discover tab.
          LauncherActivity.launchHome(context, MainActivity.TAB_DISCOVER);
        }

      }
      //endregion CATEGORY

      //region DISCOVER
      else if (type.equals("discover")) {
        isHandled = true;
        LauncherActivity.launchHome(context, MainActivity.TAB_DISCOVER);
      }
      //endregion DISCOVER

      //region COMMUNITY
      else if (type.equals("community")) {
        isHandled = true;
        LauncherActivity.launchHome(context, MainActivity.TAB_CONTEST);
      }
      //endregion COMMUNITY

      //region ME
      else if (type.equals("me")) {
        isHandled = true;
        LauncherActivity.launchHome(context, MainActivity.TAB_PROFILE);
      }
      //endregion ME

      //region PROFILE
      else if (type.equals("profile")) {
        isHandled = true;

        // With an argument this opens that profile; without one, the Profile tab.
        if (params.length == 2) {
          LauncherActivity.launchProfile(context, params[1]);
        } else {
          LauncherActivity.launchHome(context, MainActivity.TAB_PROFILE);
        }
      }
      //endregion PROFILE

      //region CHANNELS
      else if (type.equals("channels")) {
        isHandled = true;
        LauncherActivity.launchHome(context, MainActivity.TAB_CHANNELS);
      }
      //endregion CHANNELS

      //region CHANNEL
      else if (type.equals("channel")) {
        isHandled = true;

        if (params.length == 2) {
          LauncherActivity.launchTV(context, params[1]);
        } else {
          LauncherActivity.launchHome(context, MainActivity.TAB_CHANNELS);
        }
      }
      //endregion CHANNEL

      //region RECORDER
      else if (type.equals("recorder")) {
        isHandled = true;

        if (params.length == 2) {
          String videoId = params[1];
          // Follows the category pattern: a local lookup, then a server fetch whose failure falls
          // back to the Discover tab.
          CloudLippVideo cloudLippVideo = CloudLippVideo.load(videoId);

          if (cloudLippVideo == null) {
            ServicesManager.getInstance(context).lippService_CloudLippVideo(videoId, new LippService.CloudLippVideoListener() {
              @Override
              public void onCloudLippVideoEnd(CloudLippVideo cloudLippVideo, Exception e) {
                if (e == null && cloudLippVideo != null) {
                  goToRecorder(context, cloudLippVideo);
                } else {
                  LauncherActivity.launchHome(context, MainActivity.TAB_DISCOVER);
                }
              }
            });
          } else {
            goToRecorder(context, cloudLippVideo);
          }
        } else {
          LauncherActivity.launchHome(context, MainActivity.TAB_DISCOVER);
        }
      }
      //endregion RECORDER

      //region WEB
      else if (type.equals("web")) {
        isHandled = true;

        if (params.length == 2) {
          // Everything after the first slash is passed on whole, so the argument may itself
          // contain slashes.
          LauncherActivity.launchBrowse(context, params[1]);
        } else {
          LauncherActivity.launchHome(context, MainActivity.TAB_DEFAULT);
        }
      }
      //endregion WEB

      //region LIPP
      else if (type.equals("mylipp")) {
        isHandled = true;

        if (params.length == 2) {
          String lippObjectId = params[1];
          goToMyLipp(context, lippObjectId);
        } else {
          LauncherActivity.launchHome(context, MainActivity.TAB_PROFILE);
        }
      }
      //endregion LIPP
    }

    // The base onPushOpen runs only for unhandled types, so it does not also act on the targets
    // routed above.
    if (!isHandled) {
      super.onPushOpen(context, intent);
    }
    // Tracked for every opened push, handled or not.
    LippApplication.track(context, R.string.stat_event_notification_opened, new StatPropertiesHelper(context).type(type).build());
  }

  @Override
  protected Notification getNotification(Context context, Intent intent) {
    // The base class builds the notification. It may be null, in which case it is returned
    // untouched.
    Notification notification = super.getNotification(context, intent);

    if (notification != null) {
      // The color field exists only from Lollipop onward, so older versions keep the default.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        notification.color = ContextCompat.getColor(context, R.color.pink_lipp);
      }
      // DEFAULT_SOUND is left out so that it does not override the custom sound set next.
      notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
      notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound_0);
    }
    return notification;
  }

  private static void goToMyLipp(Context context, String cloudLippObjectId) {
    // Always tagged with the ME_LIPPS source.
    LauncherActivity.launchMyLipps(context, cloudLippObjectId, LippService.Source.ME_LIPPS);
  }

  /**
   * A null video opens the default home tab.
   */
  private static void goToRecorder(Context context, CloudLippVideo cloudLippVideo) {
    if (cloudLippVideo != null) {
      LauncherActivity.launchRecorder(context, cloudLippVideo);
    } else {
      LauncherActivity.launchHome(context, MainActivity.TAB_DEFAULT);
    }
  }

  /**
   * A null category opens the Discover tab.
   */
  private static void goToCategory(Context context, CloudCategory category) {
    if (category != null) {
      LauncherActivity.launchCategory(context, category);
    } else {
      LauncherActivity.launchHome(context, MainActivity.TAB_DISCOVER);
    }
  }
}

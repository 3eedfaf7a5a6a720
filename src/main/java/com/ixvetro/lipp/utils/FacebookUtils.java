/*
 * Starts Facebook sharing flows from an activity: sending a video file to Messenger, or showing an
 * app invite built from two string resources. The Lipp overload saves the lipp to the public video
 * folder and then shares that file as MP4. The boolean results only say whether a share or dialog
 * was launched.
 */
package com.ixvetro.lipp.utils;

import android.app.Activity;
import android.net.Uri;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.utils.log.Log;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.io.File;

public class FacebookUtils {

    /**
     * Request code passed with every Messenger share, so the share's result can be matched in the
     * activity's result callback.
     */
    public static final int REQUEST_CODE_SHARE_TO_MESSENGER = 1;

    public static boolean shareOnMessenger(Activity activity, File videoFile, String mimeType) {
        boolean sent = false;
        // A null activity, a null file or a file missing from disk skips the share, logs an error
        // and returns false.
        if (activity != null && videoFile != null && videoFile.exists()) {
            try {
                Uri uri = Uri.fromFile(videoFile);
                ShareToMessengerParams shareToMessengerParams =
                        ShareToMessengerParams.newBuilder(uri, mimeType)
                                .build();
                MessengerUtils.shareToMessenger(activity, REQUEST_CODE_SHARE_TO_MESSENGER, shareToMessengerParams);
                sent = true;
            } catch (IllegalArgumentException e) {
                Log.log(Log.LOG.ERROR, "Unhandled mime type");
                e.printStackTrace();
            }
        } else {
            Log.log(Log.LOG.ERROR, "Invalid parameter");
        }
        return sent;
    }

    public static boolean sendAppInvite(Activity activity) {
        boolean invites = false;
        // When the invite dialog cannot be shown, nothing is displayed and false is returned.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(activity.getString(R.string.facebook_app_invite_url))
                    .setPreviewImageUrl(activity.getString(R.string.facebook_app_invite_picture))
                    .build();
            AppInviteDialog.show(activity, content);
            invites = true;
        }
        return invites;
    }

    public static void shareOnMessenger(Activity activity, Lipp lipp){
        // The save must run first, because the share then reads lipp.publicVideo; a null or
        // missing file there makes the share log an error and do nothing.
        LippUtils.Share.saveLippToPublicVideoFolder(activity, lipp);
        String mimeType = "video/mp4";
        FacebookUtils.shareOnMessenger(activity, lipp.publicVideo, mimeType);
    }
}

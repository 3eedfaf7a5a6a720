/*
 * Keeps the signed-in user as a process-wide singleton that adds a lipp token and a Facebook token
 * to CloudUser. save writes two records: the full profile under the CloudUser key, and a small
 * JSON record of id and both tokens under the class-name key. load rebuilds the singleton from the
 * small record, then merges the cached profile for that id through update, which saves the profile
 * again. logout removes both records, signs out of Facebook when a session is current and clears
 * the singleton, so a later load finds nothing.
 */
package com.ixvetro.lipp.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixvetro.lipp.LippApplication;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LippUser extends CloudUser implements Serializable
{
    private static final long serialVersionUID = 9020018427899746238L;

    private static final String SHARED_PREFERENCE_USER = LippUser.class.getSimpleName();

    private static LippUser singleton;

    public String lippToken;

    private String fbToken;

    /**
     * If building the token JSON fails, the profile is still saved; either way this object becomes
     * the singleton.
     */
    public void save(Context context, String lippToken, String fbToken)
    {
        this.lippToken = lippToken;
        this.fbToken = fbToken;

        super.save(context);

        try
        {
            JSONObject ljo = new JSONObject();
            ljo.put("id", id);
            ljo.put("lippToken", this.lippToken);
            ljo.put("fbToken", this.fbToken);

            SharedPreferences sharedPreferences = LippApplication.getInstance(context).getSharedPreferences();
            sharedPreferences.edit().putString(SHARED_PREFERENCE_USER, ljo.toString()).apply();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        singleton = this;
    }

    /**
     * Calls the inherited save(Context), not the three-argument one, so only the profile record is
     * rewritten.
     */
    public void update(Context context, CloudUser cloudLippUser)
    {
        update(cloudLippUser);
        save(context);
    }

    /**
     * Reads preferences only while no singleton exists. A missing id or lippToken throws
     * JSONException and leaves null, while fbToken is optional.
     */
    public static synchronized LippUser load(Context context)
    {
        if (singleton == null)
        {
            SharedPreferences sharedPreferences = LippApplication.getInstance(context).getSharedPreferences();

            if (sharedPreferences.contains(SHARED_PREFERENCE_USER))
            {
                try
                {
                    JSONObject ljo = new JSONObject((sharedPreferences.getString(SHARED_PREFERENCE_USER, "")));

                    singleton = new LippUser();
                    singleton.id = ljo.getString("id");
                    singleton.lippToken = ljo.getString("lippToken");

                    if (ljo.has("fbToken"))
                    {
                        singleton.fbToken = ljo.getString("fbToken");
                    }

                    CloudUser cloudUser = CloudUser.load(context, singleton.id);
                    if (cloudUser != null)
                    {
                        singleton.update(context, cloudUser);
                    }
                }
                catch (JSONException e)
                {
                    singleton = null;
                    e.printStackTrace();
                }
            }
        }

        return singleton;
    }

    public void logout(Context context)
    {
        super.delete(context);

        SharedPreferences sharedPreferences = LippApplication.getInstance(context).getSharedPreferences();
        sharedPreferences.edit().remove(SHARED_PREFERENCE_USER).apply();

        if (AccessToken.getCurrentAccessToken() != null)
        {
            LoginManager.getInstance().logOut();
        }

        singleton = null;
    }

    /**
     * Looks for this user in the other user's followers by id through CloudUser.equals; a null
     * follower list counts as not following and removes the user.
     */
    public void checkFollowing(CloudUser user)
    {
        if (user != null)
        {
            if (user.followers != null && user.followers.contains(this))
            {
                addFollowing(user);
            }
            else
            {
                removeFollowing(user);
            }
        }
    }

    public boolean hasFacebookToken()
    {
        return !TextUtils.isEmpty(fbToken);
    }

    /**
     * Fills an empty token from the current Facebook session only when a facebookId is known; the
     * token stays in memory and is not written to preferences.
     */
    public String getFacebookToken()
    {
        if (TextUtils.isEmpty(fbToken) && !TextUtils.isEmpty(facebookId))
        {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null)
            {
                fbToken = accessToken.getToken();
            }
        }

        return fbToken;
    }
}

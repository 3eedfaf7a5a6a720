/*
 * Models a user profile from the cloud service and caches it in the application's shared
 * preferences as Gson JSON, keyed by user id. load reads a cached copy back, save and delete write
 * or drop it, and update merges a fresher copy of the same user into this instance. The lipps,
 * likes, followers and followings lists may be null after deserialization, so each method that
 * reads or changes one first calls the matching check method. Equality and hashing use only id,
 * and the contains calls in the like and follow methods rely on that.
 */
package com.ixvetro.lipp.core.model;

import android.content.Context;
import android.text.TextUtils;

import com.ixvetro.lipp.LippApplication;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class CloudUser implements Serializable
{
    private static final long serialVersionUID = 9020018417899746238L;

    public int lippCount;

    public int lippLikedCount;

    public int followersCount;

    public int followingsCount;

    public int viewCount;

    public int likesCount;

    public ArrayList<CloudLipp> lipps;

    public ArrayList<CloudLipp> likes;

    public ArrayList<CloudUser> followers;

    public ArrayList<CloudUser> followings;

    public String id;

    public String facebookId;

    public String username;

    public String email;

    public String picture;

    public String level;

    public String displayName;

    public String description;

    public String locale;

    public String cover;

    public CloudUserSocialLinks socialLinks;

    /**
     * Starts true and no method here changes it; Gson writes it in save and reads it back in load,
     * so a stored value is what isPopulated reports.
     */
    private boolean populated = true;

    /**
     * Uses the CloudUser class name even for subclasses, so a LippUser with id abc is stored under
     * CloudUser:abc, the same key CloudUser.load reads.
     */
    private static String getKey(String userId)
    {
        return CloudUser.class.getSimpleName() + ":" + userId;
    }

    /**
     * Returns null when no JSON is stored under the id's key; a stored string is handed to Gson
     * without a catch.
     */
    public static CloudUser load(Context context, String userId)
    {
        CloudUser user = null;
        String sharedPreferenceCloudLippUser = LippApplication.getInstance(context).getSharedPreferences()
            .getString(getKey(userId), "");
        if (!TextUtils.isEmpty(sharedPreferenceCloudLippUser))
        {
            Gson gson = new Gson();
            user = gson.fromJson(sharedPreferenceCloudLippUser, CloudUser.class);
        }

        return user;
    }

    /**
     * Gson serializes every non-transient field, including subclass fields; apply updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    protected void save(Context context)
    {
        Gson gson = new Gson();
        LippApplication.getInstance(context).getSharedPreferences().edit()
            .putString(getKey(this.id), gson.toJson(this)).apply();
    }

    protected void delete(Context context)
    {
        LippApplication.getInstance(context).getSharedPreferences().edit().remove(getKey(this.id)).apply();
    }

    /**
     * Merges only when both ids match; a null or different user leaves this instance untouched.
     * Each list is created if missing, then cleared and refilled in place, so references to it
     * held elsewhere see the new entries; a null incoming list keeps the current entries while its
     * count is still copied. Scalar fields and socialLinks are copied as they are, even when null.
     */
    protected void update(CloudUser user)
    {
        if (user != null && this.id.equals(user.id))
        {
            checkLipps();
            if (user.lipps != null)
            {
                this.lipps.clear();
                this.lipps.addAll(user.lipps);
            }
            this.lippCount = user.lippCount;

            checkLikes();
            if (user.likes != null)
            {
                this.likes.clear();
                this.likes.addAll(user.likes);
            }
            this.lippLikedCount = user.lippLikedCount;

            checkFollowers();
            if (user.followers != null)
            {
                this.followers.clear();
                this.followers.addAll(user.followers);
            }
            this.followersCount = user.followersCount;

            checkFollowings();
            if (user.followings != null)
            {
                this.followings.clear();
                this.followings.addAll(user.followings);
            }
            this.followingsCount = user.followingsCount;

            this.username = user.username;
            this.facebookId = user.facebookId;
            this.picture = user.picture;
            this.level = user.level;
            this.displayName = user.displayName;
            this.description = user.description;
            this.email = user.email;
            this.locale = user.locale;
            this.cover = user.cover;

            this.viewCount = user.viewCount;
            this.likesCount = user.likesCount;
            this.socialLinks = user.socialLinks;
        }
    }

    /**
     * Gson leaves list fields absent from the JSON null here, so this and the other three check
     * methods create an empty list on first use.
     */
    private void checkFollowers()
    {
        if (followers == null)
        {
            followers = new ArrayList<CloudUser>();
        }
    }

    private void checkLipps()
    {
        if (lipps == null)
        {
            lipps = new ArrayList<CloudLipp>();
        }
    }

    private void checkFollowings()
    {
        if (followings == null)
        {
            followings = new ArrayList<CloudUser>();
        }
    }

    private void checkLikes()
    {
        if (likes == null)
        {
            likes = new ArrayList<CloudLipp>();
        }
    }

    /**
     * Two users match when their ids match, falling back to Object identity otherwise.
     */
    @Override
    public boolean equals(Object other)
    {
        boolean sameSame = false;
        if (other instanceof CloudUser)
        {
            CloudUser otherUser = (CloudUser) other;
            sameSame = this.id.equals(otherUser.id);
        }

        return sameSame || super.equals(other);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    public boolean hasLiked(CloudLipp cloudLipp)
    {
        checkLikes();

        return likes.contains(cloudLipp);
    }

    /**
     * Adds only when no equal entry exists, so liking twice keeps one copy; the count fields are
     * left unchanged.
     */
    public void like(CloudLipp cloudLipp)
    {
        checkLikes();

        if (!likes.contains(cloudLipp))
        {
            likes.add(cloudLipp);
        }
    }

    public void unlike(CloudLipp cloudLipp)
    {
        checkLikes();

        if (likes.contains(cloudLipp))
        {
            likes.remove(cloudLipp);
        }
    }

    public void addFollowing(CloudUser user)
    {
        checkFollowings();

        if (!followings.contains(user))
        {
            followings.add(user);
        }
    }

    public boolean isFollowing(CloudUser user)
    {
        checkFollowings();

        return followings.contains(user);
    }

    public void removeFollowing(CloudUser user)
    {
        checkFollowings();

        if (followings.contains(user))
        {
            followings.remove(user);
        }
    }

    /**
     * True only when the links object exists and at least one of its three entries is non-empty.
     */
    public boolean hasSocialLinks()
    {
        return this.socialLinks != null && (!TextUtils.isEmpty(this.socialLinks.INSTAGRAM)
            || !TextUtils.isEmpty(this.socialLinks.SNAPCHAT) || !TextUtils.isEmpty(this.socialLinks.TWITTER));
    }

    public boolean isPopulated()
    {
        return this.populated;
    }
}

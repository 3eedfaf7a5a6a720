/*
 * Cached video record stored through ORMLite with an expiry time, extending QualitableCloudObject.
 * Only id, ttl and deleteAt are columns, so an object read back by load has its other fields at
 * their defaults. Variations are attached in memory with setVariations and read through
 * getBestVariation. update copies fresh values from another instance and then saves, which
 * restarts the expiry window.
 */
package com.ixvetro.lipp.core.model;

import android.content.Context;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.utils.log.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName = "CloudLippVideo")
public class CloudLippVideo extends QualitableCloudObject implements Serializable {
    private static final long serialVersionUID = -5630664771760871467L;

    @DatabaseField(id = true)
    private String id;
    /**
     * These fields are not database columns and exist only in memory.
     */
    private String thumbnail;
    private ArrayList<CloudLipp> variations;
    private String author;
    private ArrayList<String> hashtags;
    private String location;
    private int popularity;
    private String url_ld;
    private String url_md;
    private boolean populated;

    /**
     * In seconds. The default 1800 makes save set deleteAt = now + 1,800,000 ms.
     */
    @DatabaseField
    private long ttl = 60 * 30; // default TTL is 30 minutes in seconds
    @DatabaseField
    private long deleteAt;


    public static RuntimeExceptionDao<CloudLippVideo, String> getDAO() {
        return LippApplication.dbHelper.getCloudLippVideoDao();
    }

    public static CloudLippVideo load(String id) {
        return getDAO().queryForId(id);
    }

    public static void deleteAll(Context context) {
        deleteAll(context, CloudLippVideo.class);
    }


    @Override
    public String getId() {
        return id;
    }

    /**
     * Reports true whether or not thumbnail is set.
     */
    @Override
    public boolean hasThumbnail() {
        return true;
    }

    @Override
    public String getUrl_ld() {
        return url_ld;
    }

    @Override
    public String getUrl_md() {
        return url_md;
    }

    @Override
    public String getThumbnail() {
        return thumbnail;
    }

    public String getAuthor() {
        return author;
    }

    public ArrayList<String> getHashtags() {
        return hashtags;
    }

    public void setVariations(ArrayList<CloudLipp> variations) {
        this.variations = variations;
    }

    /**
     * Returns the first variation, or null when the list is null or empty.
     */
    public CloudLipp getBestVariation() {
        CloudLipp cloudLipp = null;
        if (hasVariation()) {
            cloudLipp = variations.get(0);
        }
        return cloudLipp;
    }

    public boolean hasVariation() {
        return (variations != null && (variations.size() > 0));
    }

    public boolean isTTLExpired() {
        return (deleteAt < System.currentTimeMillis());
    }

    @Override
    public void save() {
        this.deleteAt = System.currentTimeMillis() + (ttl) * 1000l;
        getDAO().createOrUpdate(this);
    }

    public void delete(Context context) {
        Log.log(Log.LOG.VERBOSE, "Deleting CloudLippVideo " + getId());
        if (deleteFiles(context) && getLocalBaseDir(context).delete()) {
            getDAO().delete(this);
        }
    }

    /**
     * ttl is copied from the other object before save, so an incoming ttl of 600 makes deleteAt =
     * now + 600,000 ms.
     */
    public void update(CloudLippVideo cloudLippVideo) {
        // id, variations and populated flag are kept
        this.author = cloudLippVideo.author;
        this.hashtags = cloudLippVideo.hashtags;
        this.thumbnail = cloudLippVideo.thumbnail;
        this.url_ld = cloudLippVideo.url_ld;
        this.url_md = cloudLippVideo.url_md;
        this.location = cloudLippVideo.location;
        this.popularity = cloudLippVideo.popularity;
        this.ttl = cloudLippVideo.ttl;

        save();
    }

    /**
     * Compares ids only, with no identity fallback. It returns false for null or a
     * non-CloudLippVideo argument, and this.id must be non-null.
     */
    @Override
    public boolean equals(Object other) {
        boolean sameSame = false;

        if (other != null && other instanceof CloudLippVideo) {
            CloudLippVideo otherLippVideo = (CloudLippVideo) other;
            sameSame = this.id.equals(otherLippVideo.id);
        }

        return sameSame;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Defaults to false, and nothing in this class assigns it.
     */
    public boolean isPopulated() {
        return populated;
    }
}

/*
 * Cached lipp record stored through ORMLite with an expiry time, extending QualitableCloudObject
 * for thumbnail, URL and file handling. Only id, ttl and deleteAt are database columns; the other
 * public fields live only in the object. save stamps deleteAt from ttl, isTTLExpired checks it,
 * and delete removes local files before the row.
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

@DatabaseTable(tableName = "CloudLipp")
public class CloudLipp extends QualitableCloudObject implements Serializable {
    private static final long serialVersionUID = 6242692618276155673L;

    @DatabaseField(id = true)
    private String id;

    public int views;
    public int likes;
    public ArrayList<CloudUser> liked;


    /**
     * In seconds. save multiplies it by 1000, so the default 86400 gives deleteAt = now +
     * 86,400,000 ms.
     */
    @DatabaseField
    private long ttl = 60 * 60 * 24; // default TTL is 1 day in seconds
    /**
     * Milliseconds since the epoch. It is 0 until save runs, so an unsaved object counts as
     * expired.
     */
    @DatabaseField
    private long deleteAt;

    public CloudUser author;
    public String thumbnail;
    public ArrayList<CloudHashtag> hashtags;
    public CloudLippVideo origin;
    public String createdAt;
    public String url_md;
    public String url_ld;
    public ArrayList<CloudLippFrame> data;
    /**
     * Defaults to true here, while CloudLippVideo's flag defaults to false.
     */
    private boolean populated = true;


    public static RuntimeExceptionDao<CloudLipp, String> getDAO() {
        return LippApplication.dbHelper.getCloudLippDao();
    }

    public static CloudLipp load(String id) {
        return getDAO().queryForId(id);
    }

    public static void deleteAll(Context context) {
        deleteAll(context, CloudLipp.class);
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Both thumbnail methods read from origin, which must be non-null.
     */
    @Override
    public boolean hasThumbnail() {
        return origin.hasThumbnail();
    }

    @Override
    public String getThumbnail() {
        return origin.getThumbnail();
    }

    @Override
    protected String getUrl_md() {
        return url_md;
    }

    @Override
    protected String getUrl_ld() {
        return url_ld;
    }

    @Override
    public void save() {
        this.deleteAt = System.currentTimeMillis() + (ttl) * 1000l;
        getDAO().createOrUpdate(this);
    }

    /**
     * The row is deleted only when deleteFiles succeeds and the base directory delete then
     * succeeds. Because && short-circuits, a failed deleteFiles leaves both the directory and the
     * row in place.
     */
    public void delete(Context context) {
        Log.log(Log.LOG.VERBOSE, "Deleting CloudLipp " + getId());
        if (deleteFiles(context) && getLocalBaseDir(context).delete()) {
            getDAO().delete(this);
        }
    }

    public boolean isTTLExpired() {
        return (deleteAt < System.currentTimeMillis());
    }

    /**
     * this.id must be non-null. When the ids differ, this falls back to identity.
     */
    @Override
    public boolean equals(Object o) {
        boolean same = false;
        if (o instanceof CloudLipp) {
            CloudLipp other = (CloudLipp) o;
            same = this.id.equals(other.id);
        }
        return same || super.equals(o);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public boolean isPopulated() {
        return populated;
    }
}

/*
 * Opens the SQLite database through OrmLite, creating the seven entity tables on first use and, on
 * any version change, dropping and recreating them all so that stored rows are discarded rather
 * than migrated. Before that, the constructor checks shared preferences for a legacy marker and,
 * if it is found, deletes a database file and the cached videos and lipps. onUpgrade ends by
 * calling onCreate, so the table lists in both methods must stay in step. Each DAO getter builds
 * its DAO on the first call and keeps it, so later callers share one instance for the helper's
 * lifetime.
 */
package com.ixvetro.lipp.core.model.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.core.model.CloudCategory;
import com.ixvetro.lipp.core.model.CloudChannel;
import com.ixvetro.lipp.core.model.CloudChannelGroup;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.PendingLipp;
import com.ixvetro.lipp.core.model.SearchEntry;
import com.ixvetro.lipp.utils.log.Log;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * DatabaseHelper
 * Manages app database
 * This SQLite DB is used as a CACHE for server data and also to store internal app info when persistent data is required
 *
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Also used by the constructor to build the path of the database file it deletes on a legacy
     * install.
     */
    private static final String DATABASE_NAME = "Lipp";

    /**
     * Any change to this number makes Android call onUpgrade on the next open, which wipes every
     * table, so it must change whenever an entity's columns change.
     */
    private static final int DATABASE_VERSION = 472;

    private RuntimeExceptionDao<CloudChannelGroup, String> cloudLippChannelGroupDao = null;

    private RuntimeExceptionDao<CloudChannel, String> cloudChannelDao = null;

    private RuntimeExceptionDao<CloudLippVideo, String> cloudLippVideoDao = null;

    private RuntimeExceptionDao<CloudLipp, String> cloudLippDao = null;

    private RuntimeExceptionDao<CloudCategory, String> cloudCategoryDao = null;

    private RuntimeExceptionDao<SearchEntry, Integer> searchEntryDao = null;

    private RuntimeExceptionDao<PendingLipp, Integer> pendingLippDao = null;

    public DatabaseHelper(Context context) {
        // This only records the name and version; the database is opened, created or upgraded
        // later, when it is first requested.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        Context appContext = context.getApplicationContext();

        SharedPreferences sharedPreferences = LippApplication.getInstance(appContext).getSharedPreferences();

        // a stored legacy version code marks an old install whose cached data must be wiped
        if (sharedPreferences.contains("lastVersionCode")) {

            Log.log(Log.LOG.INFO, "Deleting old Database");
            // The boolean result of delete is ignored, so a missing file is not treated as an
            // error.
            appContext.getDatabasePath(DATABASE_NAME + ".db").delete();

            CloudLippVideo.deleteAll(appContext);
            CloudLipp.deleteAll(appContext);

            // Removing the key means the wipe runs once; later constructions skip this block.
            // apply() writes the change in the background.
            sharedPreferences.edit().remove("lastVersionCode").apply();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

        try {

            // A SQLException from any table stops the tables after it from being created, and it
            // is only printed, so callers get no failure signal.
            TableUtils.createTable(connectionSource, CloudChannelGroup.class);
            TableUtils.createTable(connectionSource, CloudChannel.class);
            TableUtils.createTable(connectionSource, CloudLippVideo.class);
            TableUtils.createTable(connectionSource, CloudLipp.class);
            TableUtils.createTable(connectionSource, CloudCategory.class);
            TableUtils.createTable(connectionSource, SearchEntry.class);
            TableUtils.createTable(connectionSource, PendingLipp.class);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Every mapped table is dropped whatever the versions are; the true flag makes OrmLite
            // ignore errors such as a table that does not exist.
            TableUtils.dropTable(connectionSource, CloudChannelGroup.class, true);
            TableUtils.dropTable(connectionSource, CloudChannel.class, true);
            TableUtils.dropTable(connectionSource, CloudLippVideo.class, true);
            TableUtils.dropTable(connectionSource, CloudLipp.class, true);
            TableUtils.dropTable(connectionSource, CloudCategory.class, true);
            TableUtils.dropTable(connectionSource, SearchEntry.class, true);
            TableUtils.dropTable(connectionSource, PendingLipp.class, true);

            // These tables have no mapped class, so they are dropped by name. For example,
            // upgrading from version 302 drops all three, from 350 only the last two, and from 400
            // or later none.
            if (oldVersion < 400) {
                if (oldVersion <= 302) {
                    database.execSQL("DROP TABLE IF EXISTS CloudLippUser");
                }
                database.execSQL("DROP TABLE IF EXISTS CloudLippVideoListItem");
                database.execSQL("DROP TABLE IF EXISTS LippCategory");
            }

            // Recreating after the drops leaves an upgraded database with the same schema as a
            // fresh install.
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each getter follows this pattern: on the first call it asks OrmLite for a DAO that wraps
     * SQLException in a RuntimeException, stores it in its field and returns that same object
     * afterwards.
     */
    public RuntimeExceptionDao<CloudChannelGroup, String> getCloudLippChannelGroupDao() {
        if (cloudLippChannelGroupDao == null) {
            cloudLippChannelGroupDao = getRuntimeExceptionDao(CloudChannelGroup.class);
        }
        return cloudLippChannelGroupDao;
    }

    public RuntimeExceptionDao<CloudChannel, String> getCloudChannelDao() {
        if (cloudChannelDao == null) {
            cloudChannelDao = getRuntimeExceptionDao(CloudChannel.class);
        }
        return cloudChannelDao;
    }

    public RuntimeExceptionDao<CloudLippVideo, String> getCloudLippVideoDao() {
        if (cloudLippVideoDao == null) {
            cloudLippVideoDao = getRuntimeExceptionDao(CloudLippVideo.class);
        }
        return cloudLippVideoDao;
    }

    public RuntimeExceptionDao<CloudCategory, String> getCloudCategoryDao() {
        if (cloudCategoryDao == null) {
            cloudCategoryDao = getRuntimeExceptionDao(CloudCategory.class);
        }
        return cloudCategoryDao;
    }

    public RuntimeExceptionDao<SearchEntry, Integer> getSearchEntryDao() {
        if (searchEntryDao == null) {
            searchEntryDao = getRuntimeExceptionDao(SearchEntry.class);
        }
        return searchEntryDao;
    }

    public RuntimeExceptionDao<PendingLipp, Integer> getPendingLippDao() {
        if (pendingLippDao == null) {
            pendingLippDao = getRuntimeExceptionDao(PendingLipp.class);
        }
        return pendingLippDao;
    }

    public RuntimeExceptionDao<CloudLipp, String> getCloudLippDao() {
        if (cloudLippDao == null) {
            cloudLippDao = getRuntimeExceptionDao(CloudLipp.class);
        }
        return cloudLippDao;
    }
}

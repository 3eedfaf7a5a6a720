/*
 * ORMLite-mapped category record keyed by a string id. Static helpers reach the shared DAO on
 * LippApplication.dbHelper to load one row, load all rows or clear the table, and save writes this
 * object.
 */
package com.ixvetro.lipp.core.model;

import android.text.TextUtils;

import com.ixvetro.lipp.LippApplication;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;

@DatabaseTable (tableName = "CloudCategory")
public class CloudCategory implements Serializable {
    private static final long serialVersionUID = -5634242771760871467L;

    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String desc;
    @DatabaseField
    private String link;

    // LippApplication.dbHelper must be set before any of these static helpers run.
    public static RuntimeExceptionDao<CloudCategory, String> getDAO() {
        return LippApplication.dbHelper.getCloudCategoryDao();
    }

    public static CloudCategory load(String id) {
        return getDAO().queryForId(id);
    }

    // The cast succeeds only when the DAO's result is an ArrayList.
    public static ArrayList<CloudCategory> loadAll() {
        return (ArrayList<CloudCategory>) getDAO().queryForAll();
    }

    // Removes every row. A SQLException is printed and swallowed, so callers get no failure
    // signal.
    public static void deleteAll() {
        try {
            TableUtils.clearTable(getDAO().getConnectionSource(), CloudCategory.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // An object with a null or empty id is not written. Otherwise the row is inserted, or replaced
    // by id.
    public void save() {
        if (!TextUtils.isEmpty(id)) {
            getDAO().createOrUpdate(this);
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getLink() {
        return link;
    }
}

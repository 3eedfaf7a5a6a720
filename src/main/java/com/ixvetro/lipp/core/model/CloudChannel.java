/*
 * ORMLite-mapped channel row keyed by a string id and linked to its CloudChannelGroup through the
 * foreign parent column. Loading and saving go through the DAO held by LippApplication.dbHelper,
 * and a channel is written as soon as its parent is set.
 */
package com.ixvetro.lipp.core.model;

import android.text.TextUtils;

import com.ixvetro.lipp.LippApplication;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable (tableName = "CloudChannel")
public class CloudChannel implements Serializable {
    private static final long serialVersionUID = -7848551112508905828L;

    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String desc;
    @DatabaseField
    private String thumbnail;
    // Foreign field, so the row stores the group's id. CloudChannelGroup's foreign collection
    // finds its channels through this field name.
    @DatabaseField (foreign = true)
    private CloudChannelGroup parent;
    @DatabaseField
    private String link;
    @DatabaseField
    private boolean highlighted;
    @DatabaseField
    private int newElementsCount;

    public static RuntimeExceptionDao<CloudChannel, String> getDAO() {
        return LippApplication.dbHelper.getCloudChannelDao();
    }

    public static CloudChannel load(String id) {
        return getDAO().queryForId(id);
    }

    // Writes to the database at once. CloudChannelGroup.save relies on this to persist each of its
    // channels.
    public void setParent(CloudChannelGroup parent) {
        this.parent = parent;
        save();
    }

    // Skipped for a null or empty id.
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

    public String getThumbnail() {
        return thumbnail;
    }

    public String getLink() {
        return link;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getNewElementsCount() {
        return newElementsCount;
    }

    // Changes only the in-memory value. Call save to persist it.
    public void clearNewElementsCount() {
        this.newElementsCount = 0;
    }

    // Equal when the ids match; otherwise falls back to identity. The other object's id must be
    // non-null, or this throws.
    @Override
    public boolean equals(Object o) {
        boolean same = false;
        if (o instanceof CloudChannel) {
            same = ((CloudChannel) o).id.equals(this.id);
        }
        return same || super.equals(o);
    }

    // Uses the id alone, consistent with equals. A null id throws.
    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

/*
 * ORMLite-mapped group of channels keyed by a string id. Its channels form an eager foreign
 * collection tied to CloudChannel.parent, so loading a group also loads its channels. save writes
 * each channel with this group as parent before writing the group. deleteAll clears both tables.
 */
package com.ixvetro.lipp.core.model;

import com.ixvetro.lipp.LippApplication;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = "CloudChannelGroup")
public class CloudChannelGroup implements Serializable {
    private static final long serialVersionUID = -7848421112508905828L;

    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String label;
    @DatabaseField
    private boolean showLabel;
    @DatabaseField
    private boolean isHorizontal;

    /**
     * ORMLite fills this when the group is loaded, with the rows whose parent column holds this
     * group's id.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "parent")
    private Collection<CloudChannel> channels;


    public static RuntimeExceptionDao<CloudChannelGroup, String> getDAO() {
        return LippApplication.dbHelper.getCloudLippChannelGroupDao();
    }

    public static CloudChannelGroup load(String id) {
        return getDAO().queryForId(id);
    }

    public static ArrayList<CloudChannelGroup> loadAll() {
        return (ArrayList<CloudChannelGroup>) getDAO().queryForAll();
    }

    /**
     * The channel table is cleared first. If that throws, the group table is left as is and the
     * exception is only printed.
     */
    public static void deleteAll() {
        try {
            TableUtils.clearTable(CloudChannel.getDAO().getConnectionSource(), CloudChannel.class);
            TableUtils.clearTable(getDAO().getConnectionSource(), CloudChannelGroup.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each non-null channel is saved with this group as parent, which writes only channels with a
     * non-empty id. The group itself is written without an id check.
     */
    public void save() {
        if (channels != null) {
            for (CloudChannel channel : channels) {
                if (channel != null) {
                    channel.setParent(this);
                }
            }
        }

        getDAO().createOrUpdate(this);
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public boolean isLabelShown() {
        return showLabel;
    }

    public boolean isHorizontal() {
        return isHorizontal;
    }

    /**
     * A field that is already an ArrayList is returned as is, so edits to it change this group.
     * Any other collection, such as one filled by ORMLite, is copied into a new list, and edits to
     * that copy do not reach the group.
     */
    public ArrayList<CloudChannel> getChannels() {
        ArrayList<CloudChannel> channels;
        if (this.channels instanceof ArrayList) {
            channels = (ArrayList<CloudChannel>) this.channels;
        } else {
            // a group parsed without channels has none
            channels = this.channels != null ? new ArrayList<CloudChannel>(this.channels) : new ArrayList<CloudChannel>();
        }
        return channels;
    }
}

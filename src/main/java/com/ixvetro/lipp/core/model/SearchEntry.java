/*
 * Stores search history entries in an ORMLite table, kept apart by a type such as videos or users.
 * save inserts or updates an entry and then trims that type's history to the HISTORY_MAX_ENTRY
 * newest rows by date. loadAll returns a type's entries newest first, load finds one entry by
 * pattern, and deleteEntry removes matching rows.
 */
package com.ixvetro.lipp.core.model;

import com.ixvetro.lipp.LippApplication;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;

@DatabaseTable(tableName = "SearchEntry")
public class SearchEntry {
  /**
   * Number of entries kept per type after each save.
   */
  private static final Long HISTORY_MAX_ENTRY = new Long(3);

  public static final int TYPE_VIDEOS = 1;
  public static final int TYPE_USERS = 2;

  @DatabaseField(generatedId = true)
  public int id;

  @DatabaseField
  public String entry;

  @DatabaseField
  public long date;

  @DatabaseField
  public int type;

  public static RuntimeExceptionDao<SearchEntry, Integer> getDAO() {
    return LippApplication.dbHelper.getSearchEntryDao();
  }

  public static ArrayList<SearchEntry> loadAll(int type) throws SQLException {
    return (ArrayList<SearchEntry>) getDAO().queryBuilder().orderBy("date", false).where().eq("type", type).query();
  }

  /**
   * keywords is used as the LIKE pattern as given, so without % or _ it needs a full match; and(2)
   * joins the two clauses, and null is returned when no row matches.
   */
  public static SearchEntry load(String keywords, int type) throws SQLException {
    return getDAO().queryBuilder().where().like("entry", keywords).eq("type", type).and(2).queryForFirst();
  }

  public static void deleteOldEntries(int type) throws SQLException {
    // Keeps the three rows of this type with the newest date and deletes the rest, so saving a
    // fourth query removes the oldest one.
    getDAO().executeRawNoArgs("DELETE FROM SearchEntry WHERE type = " + type + " AND id NOT IN (SELECT id FROM SearchEntry WHERE type = " + type + " ORDER BY date DESC LIMIT " + HISTORY_MAX_ENTRY + ")");
  }

  public static void deleteEntry(String keywords, int type) throws SQLException {
    // keywords is bound as a parameter and matched with LIKE, so every row of that type matching
    // the pattern is removed.
    getDAO().executeRaw("DELETE FROM SearchEntry WHERE entry LIKE ? AND type = " + type, keywords);
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getEntry() {
    return entry;
  }

  public void setEntry(String entry) {
    this.entry = entry;
  }

  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void save() throws SQLException {
    getDAO().createOrUpdate(this);
    deleteOldEntries(type);
  }

  public void delete() {
    getDAO().delete(this);
  }
}

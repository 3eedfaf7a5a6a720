/*
 * Describes a music track from the device media store: the constructor copies id, path, artist,
 * title and album id from the cursor, getLocalMusicFile turns the path into a File, and
 * getAlbumCover runs a second query on the albums table for artwork.
 */
package com.ixvetro.lipp.core.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.AudioColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

public class LocalMusic implements Serializable
{
    private static final long serialVersionUID = 3969405745723647436L;

    public int id;

    public String artist;

    public String title;

    public String musicPath;

    public int albumId;

    /**
     * Reads the cursor's current row, so it must already be positioned on one.
     */
    public LocalMusic(Cursor cursor)
    {
        id = cursor.getInt(cursor.getColumnIndex(AudioColumns._ID));
        musicPath = cursor.getString(cursor.getColumnIndex(AudioColumns.DATA));
        artist = cursor.getString(cursor.getColumnIndex(AudioColumns.ARTIST));
        title = cursor.getString(cursor.getColumnIndex(AudioColumns.TITLE));
        albumId = cursor.getInt(cursor.getColumnIndex(AudioColumns.ALBUM_ID));
    }

    /**
     * Null for a null or empty path; otherwise a File object that may not exist on disk.
     */
    public File getLocalMusicFile()
    {
        File file = null;

        if (!TextUtils.isEmpty(musicPath))
        {
            try
            {
                file = new File(musicPath);
            }
            catch (Exception ignore)
            {
            }
        }

        return file;
    }

    /**
     * Builds the selection from albumId, so album 42 gives _id == 42, and reads column 1, which is
     * ALBUM_ART in the projection. Returns an empty string when no row matches or the query
     * throws, and closes the cursor in finally on every path.
     */
    public String getAlbumCover(ContentResolver contentResolver)
    {
        String albumArtUri = "";
        Cursor cursor = null;
        try
        {
            String[] projection =
            { AudioColumns._ID, Audio.AlbumColumns.ALBUM_ART };
            String selection = "_id" + " == " + albumId;
            Uri musicAlbum = Audio.Albums.EXTERNAL_CONTENT_URI;

            cursor = contentResolver.query(musicAlbum, projection, selection, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                albumArtUri = cursor.getString(1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return albumArtUri;
    }
}

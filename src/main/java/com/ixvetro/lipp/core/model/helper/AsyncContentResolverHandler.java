/*
 * Relays the query, insert, update and delete completions of an AsyncQueryHandler to one listener,
 * instead of requiring a subclass for each use. queryLocalMusics creates a new handler and starts
 * a media store query for music on external storage. The cursor arrives later in the listener's
 * onQueryComplete, tagged with TOKEN_LOCAL_MUSIC. AsyncQueryHandler does the work on its worker
 * thread and calls back on the Looper thread that created the handler. This class never closes the
 * cursor it passes on.
 */
package com.ixvetro.lipp.core.model.helper;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;

/**
 * Runs content resolver queries off the main thread and hands the results to a listener.
 */
public class AsyncContentResolverHandler extends AsyncQueryHandler {

    /**
     * Token sent with the local music query and returned in onQueryComplete, so a listener can
     * tell which request it is handling.
     */
    public static final int TOKEN_LOCAL_MUSIC = 1;

    /**
     * The columns that LocalMusic(Cursor) reads.
     */
    private static final String[] LOCAL_MUSIC_PROJECTION = {
            AudioColumns._ID,
            AudioColumns.DATA,
            AudioColumns.ARTIST,
            AudioColumns.TITLE,
            AudioColumns.ALBUM_ID
    };

    /**
     * Set once in the constructor; every completion callback calls it.
     */
    private AsyncContentResolverHandlerListener listener;

    public AsyncContentResolverHandler(ContentResolver contentResolver, AsyncContentResolverHandlerListener listener) {
        super(contentResolver);
        this.listener = listener;
    }

    /**
     * Queries the music (not ringtones, alarms, ...) of the external media store, sorted by title.
     */
    public static void queryLocalMusics(ContentResolver contentResolver, AsyncContentResolverHandlerListener listener) {
        // The selection keeps rows whose IS_MUSIC is not 0, with the 0 passed as a bound argument.
        // No cookie is given, so the callbacks receive null.
        new AsyncContentResolverHandler(contentResolver, listener).startQuery(TOKEN_LOCAL_MUSIC, null,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, LOCAL_MUSIC_PROJECTION,
                AudioColumns.IS_MUSIC + " != ?", new String[]{"0"},
                MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        listener.onQueryComplete(token, cookie, cursor);
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        listener.onInsertComplete(token, cookie, uri);
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        listener.onUpdateComplete(token, cookie, result);
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        listener.onDeleteComplete(token, cookie, result);
    }

    public interface AsyncContentResolverHandlerListener {
        void onQueryComplete(int token, Object cookie, Cursor cursor);

        void onInsertComplete(int token, Object cookie, Uri uri);

        void onUpdateComplete(int token, Object cookie, int result);

        void onDeleteComplete(int token, Object cookie, int result);
    }
}

/*
 * Lists the device's local music in a two-column grid and plays a preview of whichever track the
 * user taps. When the view is created, an asynchronous content-resolver query is started;
 * onQueryComplete drops rows whose file no longer exists and hands the list to the adapter. If
 * nothing remains, the empty-state view is shown instead of the list. One MediaPlayer and
 * currentLocalMusic together track the single active preview. preview, onCompletion and
 * updatePlayingLocalMusics keep the adapter and the visible rows' playing state in step with that
 * player.
 */
package com.ixvetro.lipp.activity.fragment;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.activity.adapter.LocalMusicRecyclerAdapter;
import com.ixvetro.lipp.activity.adapter.holder.LocalMusicViewHolder;
import com.ixvetro.lipp.core.model.LocalMusic;
import com.ixvetro.lipp.core.model.helper.AsyncContentResolverHandler;

import java.io.IOException;
import java.util.ArrayList;

public class MusicFragment extends SwipeRefreshRecyclerSwitcherFragment implements MediaPlayer.OnCompletionListener, AsyncContentResolverHandler.AsyncContentResolverHandlerListener {

    public static MusicFragment newInstance() {
        return new MusicFragment();
    }

    private LocalMusicRecyclerAdapter localMusicRecyclerAdapter;

    /**
     * Created lazily on the first preview and released in onDestroy; while it is null,
     * currentLocalMusic is also null, because currentLocalMusic is only assigned after the player
     * exists.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The track loaded into mediaPlayer; reset to null when playback completes, so the next tap on
     * that same track loads it again rather than resuming.
     */
    private LocalMusic currentLocalMusic;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localMusicRecyclerAdapter = new LocalMusicRecyclerAdapter(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Adds the empty-state layout into the superclass's alternativeView; onQueryComplete
        // switches to it when no playable file is found.
        inflater.inflate(R.layout.alternative_music, alternativeView, true);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) alternativeView.findViewById(R.id.alternative_music_emoji)).setText("\uD83D\uDE12");

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(localMusicRecyclerAdapter);

        // The query runs from a delayed runnable, so the fragment may already be detached by then;
        // the guard avoids calling getContentResolver on a null activity.
        setRefreshingDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDetached() && getActivity() != null) {
                    AsyncContentResolverHandler.queryLocalMusics(getActivity().getContentResolver(), MusicFragment.this);
                }
            }
        });
        // Pull-to-refresh is disabled, so the local music query runs only once per view creation;
        // the loading state set just below is cleared in onQueryComplete.
        swipeRefreshLayout.setEnabled(false);
        ((BaseActivity) getActivity()).setLoading(true);
    }

    /**
     * Tapping the track that is already loaded toggles pause and resume on that row only. Tapping
     * any other track stops and resets the shared player, loads the new file and starts it. It
     * then marks the new track (none, when its file can't be opened) in the adapter and refreshes every visible row so that exactly one
     * shows as playing.
     */
    public void preview(LocalMusicViewHolder localMusicViewHolder) {
        if (currentLocalMusic != null && currentLocalMusic.id == localMusicViewHolder.localMusic.id) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                localMusicViewHolder.setPlaying(false);
            } else {
                mediaPlayer.start();
                localMusicViewHolder.setPlaying(true);
            }
        } else {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(this);
            } else {
                // A player that has already been prepared must be stopped and reset before
                // setDataSource will accept a new path.
                mediaPlayer.stop();
                mediaPlayer.reset();
            }

            try {
                mediaPlayer.setDataSource(localMusicViewHolder.localMusic.musicPath);
                // prepare is synchronous, so start can follow immediately; this blocks the calling
                // thread while the file is opened.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                // a track that can't be opened is not marked as playing: nothing plays
                onCompletion(mediaPlayer);
                return;
            }

            currentLocalMusic = localMusicViewHolder.localMusic;
            localMusicRecyclerAdapter.setCurrentLocalMusic(currentLocalMusic);
            updatePlayingLocalMusics();
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clearing the current track makes every row show as stopped and makes the next tap reload
        // the file from the beginning.
        currentLocalMusic = null;
        localMusicRecyclerAdapter.setCurrentLocalMusic(currentLocalMusic);
        updatePlayingLocalMusics();
    }

    /**
     * Walks only the child views the layout manager currently has attached and sets each one's
     * playing flag by comparing track ids with currentLocalMusic; null marks all of them as not
     * playing.
     */
    private void updatePlayingLocalMusics() {
        for (int i = 0; i < recyclerView.getLayoutManager().getChildCount(); i++) {
            View v = recyclerView.getLayoutManager().getChildAt(i);
            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(v);
            if (viewHolder instanceof LocalMusicViewHolder) {
                LocalMusicViewHolder localMusicViewHolder = (LocalMusicViewHolder) viewHolder;
                localMusicViewHolder.setPlaying(currentLocalMusic != null && currentLocalMusic.id == localMusicViewHolder.localMusic.id);
            }
        }
    }

    public void search(String query) {
        // A null filter, passed by searchClosed, removes the filtering.
        localMusicRecyclerAdapter.setFilter(query);
    }

    public void searchClosed() {
        localMusicRecyclerAdapter.setFilter(null);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Other tokens skip the list handling, but their cursor is still closed at the end of the
        // method.
        if (token == AsyncContentResolverHandler.TOKEN_LOCAL_MUSIC) {
            if (cursor != null) {
                ArrayList<LocalMusic> musics = new ArrayList<>();
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    LocalMusic music = new LocalMusic(cursor);
                    // Drops media-store rows whose file is missing. For example, 5 rows with 2
                    // deleted files give a list of 3.
                    if (music.getLocalMusicFile() != null && music.getLocalMusicFile().exists()) {
                        musics.add(music);
                    }
                }
                localMusicRecyclerAdapter.setLocalMusics(musics);
            }

            swipeRefreshLayout.setRefreshing(false);
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).setLoading(false);
            }

            // An empty result, or a null cursor leaving the adapter empty, shows the alternative
            // view rather than an empty grid.
            if (localMusicRecyclerAdapter.getItemCount() == 0) {
                switchToAlternativeView();
            } else {
                switchToRecyclerView();
            }
        }

        // Closes the cursor for every token, including ones this fragment did not request.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Only queries are issued here, so the insert, update and delete callbacks do nothing.
     */
    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {
    }

    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {
    }
}

/*
 * Shows device music tracks in a RecyclerView, optionally narrowed by a text filter on title or
 * artist. setLocalMusics stores the list and re-runs setFilter, which rebuilds the filtered copy
 * and refreshes every row. getItemCount and getItem read the filtered list when the stored filter
 * is non-empty, and the full list otherwise. Each row is bound together with the current track.
 */
package com.ixvetro.lipp.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.holder.LocalMusicViewHolder;
import com.ixvetro.lipp.core.model.LocalMusic;

import java.util.ArrayList;

public class LocalMusicRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private LocalMusic currentLocalMusic;
    private ArrayList<LocalMusic> localMusics;
    private String filter;
    private ArrayList<LocalMusic> filteredLocalMusics;

    public LocalMusicRecyclerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LocalMusicViewHolder(LayoutInflater.from(context).inflate(R.layout.item_music, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((LocalMusicViewHolder) holder).bindLocalMusic(getItem(position), currentLocalMusic);
    }

    @Override
    public int getItemCount() {
        // Zero until a list is set; a non-empty filter switches counting to the filtered list, the
        // same choice getItem makes.
        return localMusics != null ? (!TextUtils.isEmpty(filter) ? filteredLocalMusics.size() : localMusics.size()) : 0;
    }

    private LocalMusic getItem(int position) {
        LocalMusic localMusic;
        if (TextUtils.isEmpty(filter)) {
            localMusic = localMusics.get(position);
        } else {
            localMusic = filteredLocalMusics.get(position);
        }
        return localMusic;
    }

    public void setLocalMusics(ArrayList<LocalMusic> musics) {
        // A null list becomes an empty one, so the count and the filter loop have a list to read.
        this.localMusics = musics == null ? new ArrayList<LocalMusic>() : musics;
        // filters the new list again and notifies
        setFilter(filter);
    }

    /**
     * Only takes effect when rows are next bound, since nothing is notified here.
     */
    public void setCurrentLocalMusic(LocalMusic music) {
        currentLocalMusic = music;
    }

    public void setFilter(String filter) {
        this.filter = filter;
        filteredLocalMusics = new ArrayList<>();
        if (filter != null) {
            // Trimmed and lowercased once, so " Rock " matches the title "Rock Anthem"; a blank
            // filter trims to empty and the full list is shown.
            this.filter = this.filter.trim().toLowerCase();
            for (LocalMusic localMusic : localMusics) {
                if (localMusic.title != null && localMusic.title.toLowerCase().contains(this.filter)) {
                    filteredLocalMusics.add(localMusic);
                } else if (localMusic.artist != null && localMusic.artist.toLowerCase().contains(this.filter)) {
                    filteredLocalMusics.add(localMusic);
                }
            }
        }
        notifyDataSetChanged();
    }
}

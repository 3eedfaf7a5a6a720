/*
 * Shows search results as hashtag rows followed by video tiles in one RecyclerView. Positions
 * below the hashtag count are hashtags, and the remaining positions index cloudLippVideos after
 * subtracting that count. Both setters replace their list, with null becoming empty, and redraw
 * everything.
 */
package com.ixvetro.lipp.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.holder.CloudLippVideoViewHolder;
import com.ixvetro.lipp.activity.adapter.holder.SearchTextViewHolder;
import com.ixvetro.lipp.activity.holder.home.listener.VideosListHelper;
import com.ixvetro.lipp.core.model.CloudLippVideo;

import java.util.ArrayList;

public class CloudLippVideoSearchRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HASHTAG = 1;
    private static final int VIEW_TYPE_VIDEO = 2;
    /**
     * Views are inflated with this context, not the parent's.
     */
    private final Context context;
    private final VideosListHelper listener;
    private ArrayList<String> hashtags;
    private ArrayList<CloudLippVideo> cloudLippVideos;

    public CloudLippVideoSearchRecyclerAdapter(Context context, VideosListHelper listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case VIEW_TYPE_HASHTAG:
                viewHolder = new SearchTextViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_text, parent, false), SearchTextViewHolder.TYPE_HASHTAG);
                break;
            case VIEW_TYPE_VIDEO:
                viewHolder = new CloudLippVideoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video_square, parent, false), listener);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HASHTAG:
                ((SearchTextViewHolder) holder).bindText("#" + hashtags.get(position));
                break;
            case VIEW_TYPE_VIDEO:
                ((CloudLippVideoViewHolder) holder).bindCloudLippVideo("search", cloudLippVideos.get(position - getHashtagsCount()));
                break;
        }
    }

    public int getHashtagsCount() {
        // Both counts treat a list that was never set as empty, so the adapter can be attached
        // before any results arrive.
        return hashtags != null ? hashtags.size() : 0;
    }

    public int getVideosCount() {
        return cloudLippVideos != null ? cloudLippVideos.size() : 0;
    }

    @Override
    public int getItemCount() {
        return getHashtagsCount() + getVideosCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position < (hashtags != null ? hashtags.size() : 0) ? VIEW_TYPE_HASHTAG : VIEW_TYPE_VIDEO;
    }

    public void setHashtags(ArrayList<String> hashtags) {
        this.hashtags = hashtags != null ? hashtags : new ArrayList<String>();
        notifyDataSetChanged();
    }

    public void setCloudLippVideos(ArrayList<CloudLippVideo> cloudLippVideos) {
        this.cloudLippVideos = cloudLippVideos != null ? cloudLippVideos : new ArrayList<CloudLippVideo>();
        notifyDataSetChanged();
    }

    public ArrayList<CloudLippVideo> getCloudLippVideos() {
        // Returns the stored list itself, which is null until setCloudLippVideos is first called.
        return cloudLippVideos;
    }
}

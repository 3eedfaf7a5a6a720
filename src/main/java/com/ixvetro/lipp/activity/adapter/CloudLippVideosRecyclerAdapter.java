/*
 * Feeds a RecyclerView with a paged list of cloud videos, followed by an optional "back to top"
 * footer row. The base LoadMoreRecyclerAdapter gets the first say: onCreateViewHolder uses its
 * holder when it returns one, and getItemViewType keeps every non-zero type it reports. Only base
 * type 0 is split here into a video item or the footer, the footer being the last row.
 * getPagingItemCount counts the videos plus the footer, and returns zero when there are no videos
 * so the footer never shows alone. setVideos and addVideos both strip null entries before storing
 * the videos.
 */
package com.ixvetro.lipp.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.holder.BackToTopViewHolder;
import com.ixvetro.lipp.activity.adapter.holder.CloudLippVideoViewHolder;
import com.ixvetro.lipp.activity.holder.home.listener.VideosListHelper;
import com.ixvetro.lipp.core.model.CloudLippVideo;

import java.util.ArrayList;
import java.util.Arrays;

public class CloudLippVideosRecyclerAdapter extends LoadMoreRecyclerAdapter {

    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    /**
     * When true, one footer row follows the videos; protected so subclasses can change it.
     */
    protected boolean isFooterActive = true;

    private ArrayList<CloudLippVideo> videos;
    private VideosListHelper videosListHelper;
    private String listType;

    public CloudLippVideosRecyclerAdapter(String listType, VideosListHelper listener) {
        videosListHelper = listener;
        this.listType = listType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        // A holder created by the base class is returned as is; only a null leads to an item or
        // footer holder being built here.
        if (viewHolder == null) {
            switch (viewType) {
                case VIEW_TYPE_ITEM:
                    viewHolder = new CloudLippVideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_square, parent, false), videosListHelper);
                    break;
                case VIEW_TYPE_FOOTER:
                    viewHolder = new BackToTopViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_back_to_top, parent, false));
                    break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            // The footer is the last row, so item positions map straight to indexes in videos.
            case VIEW_TYPE_ITEM:
                ((CloudLippVideoViewHolder) holder).bindCloudLippVideo(getListType(position), getCloudLippVideoItem(position));
                break;
            case VIEW_TYPE_FOOTER:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = super.getItemViewType(position);
        // 0 is the base adapter's regular item type
        if (viewType == 0) {
            viewType = VIEW_TYPE_ITEM;
            // With 3 videos and the footer active the count is 4, so position 3 becomes the
            // footer.
            if (isFooterActive && position == getPagingItemCount() - 1) {
                viewType = VIEW_TYPE_FOOTER;
            }
        }
        return viewType;
    }

    @Override
    public int getPagingLayout() {
        return R.layout.item_loading;
    }

    @Override
    public int getPagingItemCount() {
        int videosSize = getCloudLippVideosSize();
        // No videos gives 0 rows even when the footer is active.
        return videosSize == 0 ? 0 : (isFooterActive ?  videosSize + 1 : videosSize);
    }

    protected int getCloudLippVideosSize() {
        return videos == null ? 0 : videos.size();
    }

    public void setVideos(ArrayList<CloudLippVideo> videos) {
        // Every null element is removed from the caller's list, and that same list instance is
        // then kept as the adapter's data.
        videos.removeAll(Arrays.asList((CloudLippVideo) null));
        this.videos = videos;
        notifyDataSetChanged();
    }

    public void addVideos(ArrayList<CloudLippVideo> videos) {
        videos.removeAll(Arrays.asList((CloudLippVideo) null));

        if (this.videos == null) {
            this.videos = new ArrayList<CloudLippVideo>();
        }

        // Taken before addAll so the insertion is reported from the old end, e.g. 10 existing plus
        // 5 new reports positions 10 to 14.
        int previousCount = getCloudLippVideosSize();
        this.videos.addAll(videos);
        doneLoading();
        notifyItemRangeInserted(previousCount, videos.size());
    }

    public ArrayList<CloudLippVideo> getVideos() {
        return videos;
    }

    protected CloudLippVideo getCloudLippVideoItem(int cloudLippVideoPosition) {
        return videos.get(cloudLippVideoPosition);
    }

    /**
     * Every position gets the list type given to the constructor.
     */
    protected String getListType(int cloudLippVideoPosition) {
        return listType;
    }

}

package com.ixvetro.lipp.activity.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class LoadMoreRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View view) {
            super(view);
        }
    }

    public interface OnLoadMoreListener {

        void onLoadMore();
    }

    private static final int VIEW_TYPE_LOADING = -42;
    private boolean hasMoreToLoad = true;

    private boolean isLoading = false;
    private int visibleThreshold = 1;
    private LinearLayoutManager linearLayoutManager;
    private OnLoadMoreListener onLoadMoreListener;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        } else {
            throw new RuntimeException("LoadMoreRecyclerAdapter is meant to work with a LinearLayoutManager");
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (hasMoreToLoad) {
                    int totalItemCount = linearLayoutManager.getItemCount();
                    int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    if (!isLoading
                            && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }
                }
            }
        });
    }

    /**
     * Notify the recycler it is done loading
     */
    public void doneLoading() {
        isLoading = false;
    }

    /**
     * Tells the adapter whether there are more items to load
     *
     * @param hasMoreToLoad Whether loading has more work to do
     */
    public void setHasMoreToLoad(boolean hasMoreToLoad) {
        if (this.hasMoreToLoad != hasMoreToLoad) {
            int count = getItemCount();
            this.hasMoreToLoad = hasMoreToLoad;
            if (this.hasMoreToLoad) {
                // the loader row comes after the count rows there were
                notifyItemInserted(count);
            } else {
                notifyItemRemoved(count - 1);
            }
        }
    }

    /**
     * @return Whether this adapter has more items to load
     */
    public boolean hasMoreToLoad() {
        return hasMoreToLoad;
    }

    /**
     * Define a listener to call {@link OnLoadMoreListener#onLoadMore()} when user wants to load more items
     *
     * @param mOnLoadMoreListener listener to use
     */
    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.onLoadMoreListener = mOnLoadMoreListener;
    }

    /**
     * @return The layout to display to ask user to wait
     */
    public abstract int getPagingLayout();

    /**
     * @return Items loaded by the adapter
     */
    public abstract int getPagingItemCount();

    @Override
    public int getItemCount() {
        return (getPagingItemCount() != 0 ? getPagingItemCount() + (hasMoreToLoad ? 1 : 0) : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return (hasMoreToLoad && position == getItemCount() - 1) ? VIEW_TYPE_LOADING : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(getPagingLayout(), parent, false);
            viewHolder = new LoadingViewHolder(view);
        }
        return viewHolder;
    }
}

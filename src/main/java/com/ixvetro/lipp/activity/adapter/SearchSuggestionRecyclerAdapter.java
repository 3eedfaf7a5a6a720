/*
 * Feeds a RecyclerView with up to two sections: recent search history and suggestions, each led by
 * a header row. Each row's position is worked out from the two list sizes. The history section
 * comes first, then the suggestion header, then the suggestions. setHistory and setSuggestions
 * replace a list and redraw everything, while removeHistoryEntry deletes one history row from
 * storage and animates it away. The type given to the constructor picks the holder style, the
 * header text, whether rows get a "#" prefix, and which kind of stored entry is deleted.
 */
package com.ixvetro.lipp.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.holder.SearchHeaderViewHolder;
import com.ixvetro.lipp.activity.adapter.holder.SearchTextViewHolder;
import com.ixvetro.lipp.core.model.SearchEntry;

import java.sql.SQLException;
import java.util.ArrayList;

public class SearchSuggestionRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Values callers pass as the constructor's type; with VIDEOS every row's text is prefixed with
     * "#".
     */
    public static final int SUGGESTION_TYPE_VIDEOS = 1;
    public static final int SUGGESTION_TYPE_USERS = 2;

    /**
     * Row kinds returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int VIEW_TYPE_HISTORY = 1;
    private static final int VIEW_TYPE_HISTORY_HEADER = 2;
    private static final int VIEW_TYPE_SUGGESTION = 3;
    private static final int VIEW_TYPE_SUGGESTION_HEADER = 4;

    private final Context context;
    private final int suggestionType;

    /**
     * Both lists are null until their setter is called, and a null list contributes zero rows.
     */
    private ArrayList<String> history;
    private ArrayList<String> suggestions;

    public SearchSuggestionRecyclerAdapter(Context context, int type) {
        this.context = context;
        this.suggestionType = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case VIEW_TYPE_HISTORY:
                holder = new SearchTextViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_text, parent, false), SearchTextViewHolder.TYPE_HISTORY);
                break;
            case VIEW_TYPE_HISTORY_HEADER:
                holder = new SearchHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_header, parent, false));
                break;
            case VIEW_TYPE_SUGGESTION:
                // History and suggestion rows use the same item_search_text layout and differ only
                // in the holder type passed in.
                holder = new SearchTextViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_text, parent, false),
                        this.suggestionType == SUGGESTION_TYPE_VIDEOS ? SearchTextViewHolder.TYPE_SUGGESTION_VIDEO : SearchTextViewHolder.TYPE_SUGGESTION_USER);
                break;
            case VIEW_TYPE_SUGGESTION_HEADER:
                holder = new SearchHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_header, parent, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HISTORY:
                ((SearchTextViewHolder) holder).bindText((this.suggestionType == SUGGESTION_TYPE_VIDEOS ? "#" : "") + history.get(position - 1));
                break;
            case VIEW_TYPE_HISTORY_HEADER:
                ((SearchHeaderViewHolder) holder).bindHeader(R.string.recent);
                break;
            case VIEW_TYPE_SUGGESTION:
                ((SearchTextViewHolder) holder).bindText((this.suggestionType == SUGGESTION_TYPE_VIDEOS ? "#" : "") + suggestions.get(position - 1 - getHistoryCount()));
                break;
            case VIEW_TYPE_SUGGESTION_HEADER:
                ((SearchHeaderViewHolder) holder).bindHeader(this.suggestionType == SUGGESTION_TYPE_VIDEOS ? R.string.suggestions_videos : R.string.suggestions_users);
                break;
        }
    }

    /**
     * The section is the header plus its entries, or nothing at all when history is null or empty,
     * so an empty "recent" header never shows.
     */
    private int getHistoryCount() {
        return history != null && history.size() > 0
                ? (history.size() + 1)
                : 0;
    }

    /**
     * Any non-null list, even an empty one, yields its header row, so setSuggestions(null) still
     * leaves the suggestion header visible.
     */
    private int getSuggestionsCount() {
        return suggestions != null
                ? (suggestions.size() + 1)
                : 0;
    }

    @Override
    public int getItemCount() {
        return getHistoryCount() + getSuggestionsCount();
    }

    @Override
    public int getItemViewType(int position) {
        // With 2 history entries and 3 suggestions there are 7 rows: 0 history header, 1–2
        // history, 3 suggestion header, 4–6 suggestions.
        return position < getHistoryCount()
                ? (position == 0
                    ? VIEW_TYPE_HISTORY_HEADER
                    : VIEW_TYPE_HISTORY)
                : ((position - getHistoryCount()) == 0
                    ? VIEW_TYPE_SUGGESTION_HEADER
                    : VIEW_TYPE_SUGGESTION);
    }

    public void setHistory(ArrayList<String> list) {
        // A null list is replaced with an empty one, which hides the history section instead of
        // leaving it null.
        this.history = list == null ? new ArrayList<String>() : list;
        notifyDataSetChanged();
    }

    public void setSuggestions(ArrayList<String> list) {
        this.suggestions = list == null ? new ArrayList<String>() : list;
        notifyDataSetChanged();
    }

    /**
     * Matching ignores case and stops at the first hit, but storage is asked to delete the
     * caller's string. A SQLException is only printed, and the row is still removed from the list.
     */
    public void removeHistoryEntry(String entry) {
        if (this.history == null || this.history.isEmpty() || TextUtils.isEmpty(entry)) {
            return;
        }
        int idx = 0;
        for (String text : history) {
            if (text.toLowerCase().equals(entry.toLowerCase())) {
                try {
                    SearchEntry.deleteEntry(entry, this.suggestionType == SUGGESTION_TYPE_USERS ? SearchEntry.TYPE_USERS : SearchEntry.TYPE_VIDEOS);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Removing the last entry also removes its header, so rows 0 and 1 go; otherwise
                // the entry at idx sits at idx + 1, one past the header.
                if (this.history.size() > 1) {
                    notifyItemRemoved(idx + 1);
                } else {
                    notifyItemRangeRemoved(0, 2);
                }
                this.history.remove(text);
                // Leaving the loop right after removing from the list being iterated keeps the
                // for-each from failing on its next step.
                break;
            }
            idx++;
        }
    }
}

/*
 * Binds a search-screen row: a text entry whose leading icon depends on its type (history, video
 * suggestion, user suggestion or hashtag). Tapping the row hands its text to the query of the
 * hosting SearchActivity or UsersActivity. History rows also expose a delete button, which asks
 * that activity to remove the entry. Clicks inside any other host do nothing.
 */
package com.ixvetro.lipp.activity.adapter.holder;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.SearchActivity;
import com.ixvetro.lipp.activity.UsersActivity;

public class SearchTextViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Type codes for the constructor; 0, the field's default, or any unknown value matches no case
     * and leaves the icon unchanged.
     */
    public static final int TYPE_HISTORY = 1;
    public static final int TYPE_SUGGESTION_VIDEO = 2;
    public static final int TYPE_SUGGESTION_USER = 3;
    public static final int TYPE_HASHTAG = 4;
    private TextView textView;
    private View deleteButton;
    private int type = 0;

    public SearchTextViewHolder(View itemView, int type) {
        super(itemView);

        this.type = type;

        itemView.setOnClickListener(this);

        this.textView = itemView.findViewById(R.id.search_text);

        this.deleteButton = itemView.findViewById(R.id.search_text_bt_delete);

        // Only TYPE_HISTORY makes the delete button visible and listens to it; other types keep
        // the layout's own visibility for that button.
        switch (this.type) {
            case TYPE_HISTORY:
                this.textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_clock_grey), null, null, null);
                this.deleteButton.setVisibility(View.VISIBLE);
                this.deleteButton.setOnClickListener(this);
                break;

            case TYPE_SUGGESTION_VIDEO:
                this.textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_search_grey), null, null, null);
                break;

            case TYPE_SUGGESTION_USER:
                this.textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_user_grey), null, null, null);
                break;

            case TYPE_HASHTAG:
                this.textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_hashtag_grey), null, null, null);
                break;
        }
    }

    public void bindText(String text) {
        this.textView.setText(text);
    }

    @Override
    public void onClick(View view) {
        Activity activity = getActivity();

        // The click source is told apart by view id: the delete button removes the entry by its
        // displayed text, while anything else, meaning the row itself, passes that text to
        // setQueryText together with true.
        switch (view.getId()) {
            case R.id.search_text_bt_delete:
                if (activity instanceof SearchActivity) {
                    ((SearchActivity) activity).removeSearchEntry(this.textView.getText().toString());
                } else if (activity instanceof UsersActivity) {
                    ((UsersActivity) activity).removeSearchEntry(this.textView.getText().toString());
                }
                break;

            default:
                if (activity instanceof SearchActivity) {
                    ((SearchActivity) activity).setQueryText(this.textView.getText().toString(), true);
                } else if (activity instanceof UsersActivity) {
                    ((UsersActivity) activity).setQueryText(this.textView.getText().toString(), true);
                }
                break;
        }
    }

    private Context getContext() {
        return this.itemView.getContext();
    }

    private Activity getActivity() {
        // Assumes the item view's context is an Activity; any other context makes this cast throw
        // ClassCastException.
        return (Activity) getContext();
    }
}

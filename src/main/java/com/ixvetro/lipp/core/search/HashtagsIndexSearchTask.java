/*
 * Runs a hashtag index search on a background thread, capped at three hits, and turns each hit's
 * "label" into a list of strings. The list and any error, from the parent's search or from
 * parsing, reach the listener on the main thread.
 */
package com.ixvetro.lipp.core.search;

import com.algolia.search.saas.Index;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashtagsIndexSearchTask extends ObjectsIndexSearchTask {

    private HashtagsIndexSearchListener listener;
    private ArrayList<String> hashtags;

    public HashtagsIndexSearchTask(Index hashtagsIndex, String input, HashtagsIndexSearchListener listener) {
        super(hashtagsIndex, input);
        // The parent turns this into hitsPerPage(3), so at most three hashtags come back.
        setLimit(3);

        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject searchResults = super.doInBackground(params);

        // A null result means the parent's search failed; hashtags then stays null and the
        // listener gets null along with the parent's error.
        if (searchResults != null) {
            hashtags = new ArrayList<>();

            try {
                JSONArray jsonHashtags = searchResults.getJSONArray("hits");

                for (int i = 0; i < jsonHashtags.length(); i++) {
                    hashtags.add(jsonHashtags.getJSONObject(i).getString("label"));
                }
            } catch (JSONException e) {
                error = e;
                e.printStackTrace();
            }
        }

        return searchResults;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);

        // The listener is optional; with none set, the results are computed and dropped.
        if (listener != null) {
            listener.onHashtagsIndexSearchEnd(hashtags, error);
        }
    }

    public interface HashtagsIndexSearchListener {

        void onHashtagsIndexSearchEnd(ArrayList<String> hashtags, Exception error);
    }
}

/*
 * Searches the video index, filtered to hits whose "_visible" attribute is true, and maps each hit
 * with Gson into a CloudLippVideo. On the main thread it passes the list and any error to the
 * listener. If the search fails, the list stays null. If a hit cannot be read, the videos parsed
 * before it are kept.
 */
package com.ixvetro.lipp.core.search;

import com.algolia.search.saas.Index;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosIndexSearchTask extends ObjectsIndexSearchTask {

    private VideosIndexSearchListener listener;
    private ArrayList<CloudLippVideo> cloudLippVideos;

    public VideosIndexSearchTask(Index videosIndex, String input, VideosIndexSearchListener listener) {
        super(videosIndex, input);
        // Added in the constructor so that it is in the facet list before the parent's
        // doInBackground builds the query.
        addFacet("_visible:true");

        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject searchResults = super.doInBackground(params);

        // A null result means the parent's search failed, so the listener receives a null list and
        // the parent's error.
        if (searchResults != null) {
            cloudLippVideos = new ArrayList<>();

            try {
                // A plain Gson is used, so none of the custom type adapters registered elsewhere
                // apply when hits are mapped here.
                Gson gson = new Gson();

                JSONArray jsonCloudLippVideos = searchResults.getJSONArray("hits");
                JSONObject jsonCloudLippVideo;
                CloudLippVideo cloudLippVideo;
                for (int i = 0; i < jsonCloudLippVideos.length(); i++) {
                    jsonCloudLippVideo = jsonCloudLippVideos.getJSONObject(i);
                    // Each hit is turned back into a string and parsed again, because Gson cannot
                    // read org.json objects directly.
                    cloudLippVideo = gson.fromJson(jsonCloudLippVideo.toString(), CloudLippVideo.class);
                    cloudLippVideos.add(cloudLippVideo);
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

        // The listener is optional; with none set, the results are dropped.
        if (listener != null) {
            listener.onVideosIndexSearchEnd(cloudLippVideos, error);
        }
    }

    public interface VideosIndexSearchListener {

        void onVideosIndexSearchEnd(ArrayList<CloudLippVideo> cloudLippVideos, Exception error);
    }
}

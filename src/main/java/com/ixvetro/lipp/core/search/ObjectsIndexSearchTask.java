/*
 * Base background task that builds an Algolia query from the input text, tags it with the device
 * language for analytics, adds the optional facet filters and hit limit, and runs the search.
 * Subclasses set facets or the limit in their constructors before execute(), call
 * super.doInBackground for the raw JSON and read the shared error field.
 */
package com.ixvetro.lipp.core.search;

import android.os.AsyncTask;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class ObjectsIndexSearchTask extends AsyncTask<Void, Void, JSONObject> {

    protected Index objectsIndex;
    protected String input;
    protected Exception error;
    private ArrayList<String> facets;
    /**
     * Zero means no limit was set, so the index's default page size applies.
     */
    private int limit = 0;

    public ObjectsIndexSearchTask(Index objectsIndex, String input) {
        this.objectsIndex = objectsIndex;
        this.input = input;
    }

    /**
     * Adds a new facet to filter search
     */
    protected void addFacet(String facet) {
        // The list is created only when the first facet is added, so a task with no facets sends
        // no filter; each call appends, and duplicates are kept.
        if (facets == null) {
            facets = new ArrayList<>();
        }

        facets.add(facet);
    }

    protected void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject searchResults = null;
        try {

            Query objectsQuery = new Query(input);

            // This gives a lower-case language code such as "en", whatever the region.
            String language = Locale.getDefault().getLanguage();
            objectsQuery.setAnalyticsTags(language);

            if (facets != null) {
                objectsQuery.setFacetFilters(facets);
            }

            if (limit > 0) {
                objectsQuery.setHitsPerPage(limit);
            }

            // This is a blocking network call; on failure the result stays null and the exception
            // is stored in error for subclasses and listeners.
            searchResults = objectsIndex.search(objectsQuery);
        } catch (AlgoliaException e) {
            error = e;
            e.printStackTrace();
        }

        return searchResults;
    }
}

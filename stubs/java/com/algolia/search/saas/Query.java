package com.algolia.search.saas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Algolia client's Query (outside code that can't be had here): the text of a
 * search and its parameters, as the JSON body that Index.search sends.
 */
public class Query {

  private final String query;
  private List<String> analyticsTags;
  private List<String> facetFilters;
  private int hitsPerPage = 0;

  public Query(String query) {
    this.query = query;
  }

  public void setAnalyticsTags(String... analyticsTags) {
    this.analyticsTags = Arrays.asList(analyticsTags);
  }

  public void setFacetFilters(List<String> facetFilters) {
    this.facetFilters = facetFilters;
  }

  public void setHitsPerPage(int hitsPerPage) {
    this.hitsPerPage = hitsPerPage;
  }

  /**
   * {"query", "hitsPerPage", "facetFilters", "analyticsTags"}, the ones that are set.
   */
  JSONObject toJSON() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("query", query);
    if (hitsPerPage > 0) {
      json.put("hitsPerPage", hitsPerPage);
    }
    if (facetFilters != null) {
      json.put("facetFilters", new JSONArray(facetFilters));
    }
    if (analyticsTags != null) {
      json.put("analyticsTags", new JSONArray(analyticsTags));
    }
    return json;
  }
}

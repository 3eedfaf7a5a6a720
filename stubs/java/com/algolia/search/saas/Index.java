/*
 * Posts each search once, to the single base URL from APIClient; the Algolia client spreads
 * requests over its own hosts and retries another host when one fails.
 */
package com.algolia.search.saas;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the Algolia client's Index (outside code that can't be had here): a search is a
 * POST of the query's JSON to <base>1/indexes/<indexName>/query, and the reply is its result.
 */
public class Index {

  private final APIClient client;
  private final String indexName;

  Index(APIClient client, String indexName) {
    this.client = client;
    this.indexName = indexName;
  }

  /**
   * Searches the index: the reply is {"hits": [...]}.
   */
  public JSONObject search(Query query) throws AlgoliaException {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(client.baseUrl + "1/indexes/" + indexName + "/query").openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      connection.setRequestProperty("X-Algolia-Application-Id", client.applicationID);
      connection.setRequestProperty("X-Algolia-API-Key", client.apiKey);
      OutputStream out = connection.getOutputStream();
      out.write(query.toJSON().toString().getBytes("UTF-8"));
      out.close();

      int code = connection.getResponseCode();
      InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while (in != null && (read = in.read(buffer)) != -1) {
        body.write(buffer, 0, read);
      }
      String reply = body.toString("UTF-8");
      if (code != HttpURLConnection.HTTP_OK) {
        throw new AlgoliaException("Search in " + indexName + " failed: HTTP " + code + " " + reply);
      }
      return new JSONObject(reply);
    } catch (IOException | JSONException e) {
      throw new AlgoliaException("Search in " + indexName + " failed: " + e.getMessage(), e);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}

package com.algolia.search.saas;

/**
 * Stand-in for the Algolia search client (outside code that can't be had here): its indexes send
 * searches to the search stand-in at the address in the system property lipp.search.url
 * (default http://localhost:8765/search/).
 */
public class APIClient {

  final String applicationID;
  final String apiKey;
  final String baseUrl;

  public APIClient(String applicationID, String apiKey) {
    this.applicationID = applicationID;
    this.apiKey = apiKey;
    this.baseUrl = System.getProperty("lipp.search.url", "http://localhost:8765/search/");
  }

  public Index initIndex(String indexName) {
    return new Index(this, indexName);
  }
}

package com.algolia.search.saas;

/**
 * Stand-in for the Algolia client's AlgoliaException (outside code that can't be had here): a
 * search that failed.
 */
public class AlgoliaException extends Exception {

  public AlgoliaException(String message) {
    super(message);
  }

  public AlgoliaException(String message, Throwable cause) {
    super(message, cause);
  }
}

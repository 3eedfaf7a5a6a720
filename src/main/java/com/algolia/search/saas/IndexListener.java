/*
 * Callback contract for asynchronous index operations. Each operation has a Result method that
 * receives the index, the inputs of the call and usually the JSON reply, and an Error method that
 * receives the same inputs with an AlgoliaException instead. An implementer must supply every
 * method and every overload, even for operations it never starts.
 */
package com.algolia.search.saas;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @exclude
 */
public interface IndexListener {

  void getObjectResult(Index index, String objectID, JSONObject jsonObject);
  void getObjectError(Index index, String objectID, AlgoliaException e);

  void searchResult(Index index, Query query, JSONObject jsonObject);
  void searchError(Index index, Query query, AlgoliaException e);

  /**
   * Unlike most result callbacks, this one carries neither the query nor a JSON reply, only the
   * index.
   */
  void deleteByQueryResult(Index index);
  void deleteByQueryError(Index index, Query query, AlgoliaException e);

  void getObjectsResult(Index index, List<String> objectIds, JSONObject jsonObject);
  void getObjectsError(Index index, List<String> objectIds, AlgoliaException e);

  /**
   * Completion of a task wait delivers just the task ID, with no reply body to inspect.
   */
  void waitTaskResult(Index index, String taskID);
  void waitTaskError(Index index, String taskID, AlgoliaException e);

  void getSettingsResult(Index index, JSONObject jsonObject);
  void getSettingsError(Index index, AlgoliaException e);

  void setSettingsResult(Index index, JSONObject settings, JSONObject jsonObject);
  void setSettingsError(Index index, JSONObject settings, AlgoliaException e);

  void deleteObjectResult(Index index, String objectID, JSONObject jsonObject);
  void deleteObjectError(Index index, String objectID, AlgoliaException e);

  void saveObjectResult(Index index, JSONObject object, String objectID, JSONObject jsonObject);
  void saveObjectError(Index index, JSONObject object, String objectID, AlgoliaException e);

  /**
   * The result gets the IDs as a JSONArray while the error gets a List<JSONObject>, so code shared
   * between the two cannot assume one type.
   */
  void deleteObjectsResult(Index index, JSONArray objectIDs, JSONObject jsonObject);
  void deleteObjectsError(Index index, List<JSONObject> objectIDs, AlgoliaException e);

  void addObjectResult(Index index, JSONObject object, JSONObject jsonObject);
  void addObjectError(Index index, JSONObject object, AlgoliaException e);

  /**
   * Each bulk operation has paired overloads for JSONArray and List<JSONObject>. Java picks one by
   * the static type of the argument at the call site, so both must be implemented consistently.
   */
  void saveObjectsResult(Index index, JSONArray objects, JSONObject jsonObject);
  void saveObjectsResult(Index index, List<JSONObject> objects, JSONObject jsonObject);
  void saveObjectsError(Index index, List<JSONObject> objects, AlgoliaException e);
  void saveObjectsError(Index index, JSONArray objects, AlgoliaException e);

  void partialUpdateObjectsResult(Index index, JSONArray objects, JSONObject jsonObject);
  void partialUpdateObjectsResult(Index index, List<JSONObject> objects, JSONObject jsonObject);
  void partialUpdateObjectsError(Index index, List<JSONObject> objects, AlgoliaException e);
  void partialUpdateObjectsError(Index index, JSONArray objects, AlgoliaException e);

  void addObjectsResult(Index index, JSONArray objects, JSONObject jsonObject);
  void addObjectsResult(Index index, List<JSONObject> objects, JSONObject jsonObject);
  void addObjectsError(Index index, List<JSONObject> objects, AlgoliaException e);
  void addObjectsError(Index index, JSONArray objects, AlgoliaException e);

  void partialUpdateResult(Index index, JSONObject object, String objectID, JSONObject jsonObject);
  void partialUpdateError(Index index, JSONObject object, String objectID, AlgoliaException e);
}

/*
 * Base class for services that make blocking HTTP calls through one Apache HttpClient per instance
 * and turn the responses into strings or org.json values. getString sends a GET or POST to the URI
 * from a UrlBuilder and returns the body. getJSON and getJSONArray parse that body, and postFile
 * uploads a file as the request body. Transport failures come out as GuideNetworkException and
 * parse failures as GuideException, each logged along with the builder's text.
 */
package com.solvoto.paid_retrieve_prod_2743.communication;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solvoto.paid_retrieve_prod_2743.exception.GuideException;
import com.solvoto.paid_retrieve_prod_2743.exception.GuideNetworkException;
import com.solvoto.paid_retrieve_prod_2743.helper.UrlBuilder;

import java.io.File;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebAccessibleService {

  /**
   * Every call on this instance goes through this client, so the timeouts set in the constructor
   * apply to all of them.
   */
  private final HttpClient HTTP_CLIENT = new DefaultHttpClient();
  private final BasicResponseHandler RESPONSE_HANDLER = new BasicResponseHandler();
  public static final Handler EMPTY_HANDLER = new Handler();
  private final Context context;

  public WebAccessibleService(Context context) {
    this.context = context;
    HttpParams httpParameters = HTTP_CLIENT.getParams();
    // Both limits are in milliseconds: 10 seconds to connect, then 10 seconds of socket inactivity
    // while reading.
    httpParameters.setIntParameter("http.connection.timeout", 10000);
    httpParameters.setIntParameter("http.socket.timeout", 10000);
  }

  protected String getString(UrlBuilder builder) throws GuideNetworkException {
    return getString(builder, false);
  }

  protected String getString(UrlBuilder builder, boolean post) throws GuideNetworkException {
    Log.e(WebAccessibleService.class.getSimpleName(), "HTTP started: " + builder.toString());
    long start = System.currentTimeMillis();
    try {
      HttpUriRequest httpRequest;
      if (post) {
        httpRequest = new HttpPost(builder.toUri());
      } else {
        httpRequest = new HttpGet(builder.toUri());
      }
      // BasicResponseHandler returns the body for a status below 300 and throws
      // HttpResponseException otherwise. A 404 therefore lands in the catch below and becomes a
      // GuideNetworkException.
      return HTTP_CLIENT.execute(httpRequest, RESPONSE_HANDLER);
    } catch (Exception e) {
      Log.e(getClass().getSimpleName(), "failed to fetch from server");
      Log.e(getClass().getSimpleName(), builder.toString());

      throw new GuideNetworkException("failed to fetch from server", e);
    } finally {
      // This runs after both success and failure, so the elapsed time is logged for every attempt.
      long stop = System.currentTimeMillis();
      Log.e(WebAccessibleService.class.getSimpleName(),  (stop - start) + "ms to run " + builder.toString());
    }
  }

  /**
   * Posts the file as the request body, of the given content type, to the URI built from the builder.
   */
  protected String postFile(UrlBuilder builder, File file, String contentType) throws GuideNetworkException {
    try {
      HttpPost httpPost = new HttpPost(builder.toUri());
      httpPost.setEntity(new FileEntity(file, contentType));
      // The whole file is sent as the entity with the given content type. Any failure, including a
      // status of 300 or more, is wrapped in GuideNetworkException.
      return HTTP_CLIENT.execute(httpPost, RESPONSE_HANDLER);
    } catch (Exception e) {
      Log.e(getClass().getSimpleName(), "failed to upload to server");
      throw new GuideNetworkException("failed to upload to server", e);
    }
  }

  protected JSONObject getJSON(final UrlBuilder builder) throws GuideException {
    try {
      String jsonResponse = getString(builder);
      // A body that is not a JSON object, such as a top-level array, throws JSONException here and
      // is rethrown as GuideException.
      return new JSONObject(jsonResponse);
    } catch (JSONException e) {
      Log.e(getClass().getSimpleName(), "failed to convert response to JSON");
      Log.e(getClass().getSimpleName(), builder.toString());
      throw new GuideException("failed to process JSON response", e);
    }
  }

  protected JSONArray getJSONArray(final UrlBuilder builder) throws GuideException {
    try {
      String jsonResponse = getString(builder);
      return getJSONArray(jsonResponse);
    } catch (JSONException e) {
      Log.e(getClass().getSimpleName(), "failed to convert response to JSON");
      Log.e(getClass().getSimpleName(), builder.toString());
      throw new GuideException("failed to process JSON response", e);
    }
  }

  protected JSONArray getJSONArray(String jsonResponse) throws JSONException {
    // Only this exact text, ignoring letter case, maps to an empty array; being an object, it
    // would make the JSONArray constructor throw. A compact form such as {"list":[]} falls through
    // to the constructor and throws JSONException.
    if ("{\"list\": [\n]}".equalsIgnoreCase(jsonResponse)) {
      return new JSONArray();
    } else {
      return new JSONArray(jsonResponse);
    }
  }

  /**
   * Parses the text directly, without the logging and GuideException wrapping that the
   * builder-based overload adds.
   */
  protected JSONObject getJSON(String jsonResponse) throws JSONException {
    return new JSONObject(jsonResponse);
  }
}

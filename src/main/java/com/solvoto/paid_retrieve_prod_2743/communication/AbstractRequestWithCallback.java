/*
 * Adds two Handler slots, for success and failure, to a request. Each with* setter stores its
 * handler and returns this cast to T, so chained calls keep the concrete subclass type as long as
 * T names that subclass.
 */
package com.solvoto.paid_retrieve_prod_2743.communication;

import android.content.Context;
import android.os.Handler;

public abstract class AbstractRequestWithCallback<T> extends AbstractRequest {
  public static final Handler EMPTY_HANDLER = new Handler();

  private Handler successCallback;
  private Handler failedCallback;

  protected AbstractRequestWithCallback(Context context) {
    super(context);
    // Every request starts with a DefaultFailedCallback, so failures reach the activity unless a
    // caller replaces it. The success handler stays null until set.
    withFailedCallback(new DefaultFailedCallback(context));
  }

  public T withSuccessCallback(Handler successCallback) {
    this.successCallback = successCallback;
    return (T) this;
  }

  public Handler getSuccessCallback() {
    return successCallback;
  }

  public T withFailedCallback(Handler failedCallback) {
    this.failedCallback = failedCallback;
    return (T) this;
  }

  public Handler getFailedCallback() {
    return failedCallback;
  }
}

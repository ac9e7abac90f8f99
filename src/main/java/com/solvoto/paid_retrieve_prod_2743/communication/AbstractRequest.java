/*
 * Base for request objects; it keeps the Android Context passed at construction and returns it
 * unchanged from getContext.
 */
package com.solvoto.paid_retrieve_prod_2743.communication;

import android.content.Context;

public abstract class AbstractRequest {

  private final Context context;

  protected AbstractRequest(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}

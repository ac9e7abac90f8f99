/*
 * A request object carrying a single int, views, which is 0 until withViews sets it; the setter
 * returns this for chaining.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

public class PostEvmRequest extends AbstractRequestWithCallback<PostEvmRequest> {

  private int views;

  public PostEvmRequest(Context context) {
    super(context);
  }

  public PostEvmRequest withViews(int views) {
    this.views = views;
    return this;
  }

  public int getViews() {
    return views;
  }
}

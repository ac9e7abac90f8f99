/*
 * A request object carrying one flag, extended, next to the inherited context and callbacks. The
 * flag is false until withExtended sets it, and withExtended returns this for chaining.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

public class GetAllRelatedContentRequest extends AbstractRequestWithCallback<GetAllRelatedContentRequest> {

  private boolean extended = false;

  public GetAllRelatedContentRequest(Context context) {
    super(context);
  }

  public boolean isExtended() {
    return extended;
  }

  public GetAllRelatedContentRequest withExtended(boolean value) {
    this.extended = value;
    return this;
  }
}

/*
 * A request with no fields beyond the inherited context and handlers, so it is configured only
 * through its callbacks.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

public class GetIndexRequest extends AbstractRequestWithCallback<GetIndexRequest> {

  public GetIndexRequest(Context context) {
    super(context);
  }
}

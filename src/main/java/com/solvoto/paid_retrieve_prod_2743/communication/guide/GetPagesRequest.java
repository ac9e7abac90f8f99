/*
 * A request with no parameters of its own, holding only the context and the success and failure
 * handlers.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

public class GetPagesRequest extends AbstractRequestWithCallback<GetPagesRequest> {

  public GetPagesRequest(Context context) {
    super(context);
  }
}

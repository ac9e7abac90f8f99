/*
 * A request object with a forLibrary flag and a page id, carried next to the inherited context and
 * callbacks. They stay false and 0 until the chainable with* methods set them.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

public class GetShortLoginUrlRequest extends AbstractRequestWithCallback<GetShortLoginUrlRequest> {

  private boolean forLibrary;
  /**
   * The page id is stored apart from forLibrary; the class keeps any combination of the two.
   */
  private int pageId;

  public GetShortLoginUrlRequest(Context context) {
    super(context);
  }

  public GetShortLoginUrlRequest withForLibrary(boolean value) {
    this.forLibrary = value;
    return this;
  }

  public GetShortLoginUrlRequest withPageId(int value) {
    this.pageId = value;
    return this;
  }

  public boolean isForLibrary() {
    return forLibrary;
  }

  public int getPageId() {
    return pageId;
  }
}

/*
 * A request object pairing a query string with a guide id and a page id, each set through a setter
 * that returns this. The query is null and both ids are 0 until set, and no setter checks its
 * input.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

public class GetSearchTranscriptRequest extends AbstractRequestWithCallback<GetSearchTranscriptRequest> {

  private String query;
  private int guideId;
  private int pageId;

  public GetSearchTranscriptRequest(Context context) {
    super(context);
  }

  public GetSearchTranscriptRequest withQuery(String value) {
    this.query = value;
    return this;
  }

  public GetSearchTranscriptRequest withGuideId(int value) {
    this.guideId = value;
    return this;
  }

  public GetSearchTranscriptRequest withPageId(int value) {
    this.pageId = value;
    return this;
  }

  public String getQuery() {
    return query;
  }

  public int getGuideId() {
    return guideId;
  }

  public int getPageId() {
    return pageId;
  }
}

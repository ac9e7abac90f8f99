/*
 * A request object that names a page by page id and guide id, optionally with a remote username
 * and library prefix. Each fluent setter returns this for chaining.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

public class GetPageRequest extends AbstractRequestWithCallback<GetPageRequest> {

  /**
   * The id is 0 until withPageId is called, and the setter accepts any int without checking it.
   */
  private int pageId;

  private int guideId;

  private String remoteUsername;

  private String remoteLibPrefix;

  public GetPageRequest(Context context) {
    super(context);
    // The remote strings start empty rather than null, so readers get a non-null value unless a
    // caller passes null to a setter.
    this.remoteUsername = "";
    this.remoteLibPrefix = "";
  }

  public int getPageId() {
    return pageId;
  }

  public int getGuideId() {
    return guideId;
  }

  public String getRemoteLibPrefix() {
    return remoteLibPrefix;
  }

  public String getRemoteUsername() {
    return remoteUsername;
  }

  public GetPageRequest withPageId(int value) {
    this.pageId = value;
    return this;
  }

  public GetPageRequest withGuideId(int value) {
    this.guideId = value;
    return this;
  }

  public GetPageRequest withRemoteUsername(String username) {
    this.remoteUsername = username;
    return this;
  }

  public GetPageRequest withRemoteLibPrefix(String prefix) {
    this.remoteLibPrefix = prefix;
    return this;
  }
}

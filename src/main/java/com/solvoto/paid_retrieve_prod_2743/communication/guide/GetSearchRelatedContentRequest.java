/*
 * A request object holding search options: three flags for which kinds of material to search, a
 * query string, a guide id and paging values. Every setter returns this, so the options chain with
 * the inherited callback setters.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

public class GetSearchRelatedContentRequest extends AbstractRequestWithCallback<GetSearchRelatedContentRequest> {

  /**
   * All three flags start false, so a caller that sets none leaves all three false.
   */
  private boolean searchScreen;
  private boolean searchContent;
  private boolean searchAudio;
  /**
   * The query is null until withQuery is called, and no check rejects null or empty text.
   */
  private String query;
  private int forGuideId;
  /**
   * page and pageSize both start at 0. Their setters store any int unchecked, negatives included.
   */
  private int page;
  private int pageSize;

  public GetSearchRelatedContentRequest(Context context) {
    super(context);
  }

  public GetSearchRelatedContentRequest withSearchScreen(boolean value) {
    this.searchScreen = value;
    return this;
  }

  public GetSearchRelatedContentRequest withSearchContent(boolean value) {
    this.searchContent = value;
    return this;
  }

  public GetSearchRelatedContentRequest withSearchAudio(boolean value) {
    this.searchAudio = value;
    return this;
  }

  public GetSearchRelatedContentRequest withQuery(String query) {
    this.query = query;
    return this;
  }

  public boolean getSearchScreen() {
    return searchScreen;
  }

  public boolean getSearchContent() {
    return searchContent;
  }

  public boolean getSearchAudio() {
    return searchAudio;
  }

  public String getQuery() {
    return query;
  }

  public GetSearchRelatedContentRequest withForGuideId(int id) {
    this.forGuideId = id;
    return this;
  }

  public int getForGuideId() {
    return forGuideId;
  }

  public int getPage() {
    return page;
  }

  public GetSearchRelatedContentRequest withPage(int page) {
    this.page = page;
    return this;
  }

  public int getPageSize() {
    return pageSize;
  }

  public GetSearchRelatedContentRequest withPageSize(int pageSize) {
    this.pageSize = pageSize;
    return this;
  }
}

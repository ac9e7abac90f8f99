/*
 * A request object for a search: flags for which kinds of material to match, a query, a shelf, a
 * guide id, paging values and an includeComposite flag, all set through chainable with* methods.
 * Unlike GetSearchRelatedContentRequest, it carries a shelf that defaults to
 * KnowledgeApp.ALL_KNOWLEDGE.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

public class GetSearchRequest extends AbstractRequestWithCallback<GetSearchRequest> {

  private boolean searchScreen;
  private boolean searchContent;
  private boolean searchAudio;
  /**
   * The query is null until withQuery is called.
   */
  private String query;
  /**
   * The shelf starts as KnowledgeApp.ALL_KNOWLEDGE. withShelf(null) replaces it with null rather
   * than restoring that default.
   */
  private String shelf;
  /**
   * The guide id is 0 until withSomeGuideId is called.
   */
  private int someGuideId;
  private int page;
  private int pageSize;
  /**
   * The flag starts false. It can be changed through withIncludeComposite, which chains, or
   * setIncludeComposite, which returns void.
   */
  private boolean includeComposite;

  public GetSearchRequest(Context context) {
    super(context);
    this.shelf = KnowledgeApp.ALL_KNOWLEDGE;
  }

  public GetSearchRequest withSearchScreen(boolean value) {
    this.searchScreen = value;
    return this;
  }

  public GetSearchRequest withSearchContent(boolean value) {
    this.searchContent = value;
    return this;
  }

  public GetSearchRequest withSearchAudio(boolean value) {
    this.searchAudio = value;
    return this;
  }

  public GetSearchRequest withQuery(String query) {
    this.query = query;
    return this;
  }

  public GetSearchRequest withShelf(String shelf) {
    this.shelf = shelf;
    return this;
  }

  public GetSearchRequest withIncludeComposite(boolean value) {
    this.includeComposite = value;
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

  public String getShelf() {
    return shelf;
  }

  public GetSearchRequest withSomeGuideId(int id) {
    this.someGuideId = id;
    return this;
  }

  public int getSomeGuideId() {
    return someGuideId;
  }

  public GetSearchRequest withPage(int page) {
    this.page = page;
    return this;
  }

  public int getPage() {
    return page;
  }

  public GetSearchRequest withPageSize(int pageSize) {
    this.pageSize = pageSize;
    return this;
  }

  public int getPageSize() {
    return pageSize;
  }

  public boolean isIncludeComposite() {
    return includeComposite;
  }

  /**
   * This has the same effect as withIncludeComposite but returns nothing, so it ends a call chain.
   */
  public void setIncludeComposite(boolean includeComposite) {
    this.includeComposite = includeComposite;
  }
}

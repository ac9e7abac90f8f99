/*
 * A request object naming one guide by id, with an extended flag; it matches
 * GetAllRelatedContentRequest but adds specificGuideId. Both values start at their Java defaults,
 * 0 and false, and are set through chainable with* methods.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

public class GetSpecificRelatedContentRequest extends AbstractRequestWithCallback<GetSpecificRelatedContentRequest> {

  private int specificGuideId;
  private boolean extended;

  public GetSpecificRelatedContentRequest(Context context) {
    super(context);
  }

  public int getSpecificGuideId() {
    return specificGuideId;
  }

  public boolean isExtended() {
    return extended;
  }

  public GetSpecificRelatedContentRequest withSpecificGuideId(int guideId) {
    this.specificGuideId = guideId;
    return this;
  }

  public GetSpecificRelatedContentRequest withExtended(boolean value) {
    this.extended = value;
    return this;
  }
}

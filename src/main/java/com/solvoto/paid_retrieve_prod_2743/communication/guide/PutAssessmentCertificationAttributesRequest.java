/*
 * A request object pairing a user assessment id with a display name, both set through chainable
 * with* methods.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

public class PutAssessmentCertificationAttributesRequest extends AbstractRequestWithCallback<PutAssessmentCertificationAttributesRequest> {

  /**
   * The id is 0 until withUserAssessmentId is called.
   */
  private int userAssessmentId;
  /**
   * The name is null until withDisplayName is called, and any string, including an empty one, is
   * stored as given.
   */
  private String displayName;

  public PutAssessmentCertificationAttributesRequest(Context context) {
    super(context);
  }

  public PutAssessmentCertificationAttributesRequest withUserAssessmentId(int userAssessmentId) {
    this.userAssessmentId = userAssessmentId;
    return this;
  }

  public PutAssessmentCertificationAttributesRequest withDisplayName(String displayName) {
    this.displayName = displayName;
    return this;
  }

  public int getUserAssessmentId() {
    return userAssessmentId;
  }

  public String getDisplayName() {
    return displayName;
  }
}

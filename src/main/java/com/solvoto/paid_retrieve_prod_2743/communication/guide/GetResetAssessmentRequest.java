/*
 * A request object with a single reset flag, false by default and set through the chainable
 * withResetAssessment.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

public class GetResetAssessmentRequest extends AbstractRequestWithCallback<GetResetAssessmentRequest> {

  private boolean resetAssessment;

  public GetResetAssessmentRequest(Context context) {
    super(context);
    // Assigned explicitly here, though a boolean field already starts false.
    this.resetAssessment = false;
  }

  public GetResetAssessmentRequest withResetAssessment(boolean value) {
    this.resetAssessment = value;
    return this;
  }

  public boolean isResetAssessment() {
    return resetAssessment;
  }
}

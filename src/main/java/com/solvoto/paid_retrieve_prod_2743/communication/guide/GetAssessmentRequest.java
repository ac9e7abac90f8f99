/*
 * A request object with two independent flags, reset and submit, both false until set. The fluent
 * setters return this, so they chain with the inherited callback setters.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

public class GetAssessmentRequest extends AbstractRequestWithCallback<GetAssessmentRequest> {

  private boolean resetAssessment;
  private boolean submitAssessment;

  public GetAssessmentRequest(Context context) {
    super(context);
    // Both flags start false. The class also accepts both being true at once, leaving their
    // meaning together to whatever reads them.
    this.resetAssessment = false;
    this.submitAssessment = false;
  }

  public GetAssessmentRequest withResetAssessment(boolean value) {
    this.resetAssessment = value;
    return this;
  }

  public GetAssessmentRequest withSubmitAssessment(boolean value) {
    this.submitAssessment = value;
    return this;
  }

  public boolean isResetAssessment() {
    return resetAssessment;
  }

  public boolean isSubmitAssessment() {
    return submitAssessment;
  }
}

/*
 * A request object holding three ids, for a user assessment, a question and an answer, each set
 * through a chainable with* method and read back through a getter. All three start at 0, and
 * nothing checks that they were set or that they belong together, so a caller that skips one
 * leaves it at 0.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

public class PutAssessmentAnswerRequest extends AbstractRequestWithCallback<PutAssessmentAnswerRequest> {

  private int userAssessmentId;
  private int userQuestionId;
  private int userAnswerId;

  public PutAssessmentAnswerRequest(Context context) {
    super(context);
  }

  public PutAssessmentAnswerRequest withUserAssessmentId(int userAssessmentId) {
    this.userAssessmentId = userAssessmentId;
    return this;
  }

  public PutAssessmentAnswerRequest withUserQuestionId(int userQuestionId) {
    this.userQuestionId = userQuestionId;
    return this;
  }

  public PutAssessmentAnswerRequest withUserAnswerId(int userAnswerId) {
    this.userAnswerId = userAnswerId;
    return this;
  }

  public int getUserAssessmentId() {
    return userAssessmentId;
  }

  public int getUserQuestionId() {
    return userQuestionId;
  }

  public int getUserAnswerId() {
    return userAnswerId;
  }
}

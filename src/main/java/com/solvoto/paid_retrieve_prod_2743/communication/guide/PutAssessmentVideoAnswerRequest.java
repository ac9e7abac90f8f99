/*
 * Holds which user assessment and question a recorded video answers, plus the video file. Each
 * with-setter returns this, so a caller builds the request in one chain.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

import java.io.File;

/**
 * Uploads a recorded video as the answer to one question of a user assessment.
 */
public class PutAssessmentVideoAnswerRequest extends AbstractRequestWithCallback<PutAssessmentVideoAnswerRequest> {

  /**
   * Both ids stay 0 and the video stays null until their with-setters are called; nothing here
   * checks that they were set.
   */
  private int userAssessmentId;
  private int userQuestionId;
  private File video;

  /**
   * The context goes to AbstractRequestWithCallback, whose type parameter is this class itself.
   */
  public PutAssessmentVideoAnswerRequest(Context context) {
    super(context);
  }

  public PutAssessmentVideoAnswerRequest withUserAssessmentId(int userAssessmentId) {
    this.userAssessmentId = userAssessmentId;
    return this;
  }

  public PutAssessmentVideoAnswerRequest withUserQuestionId(int userQuestionId) {
    this.userQuestionId = userQuestionId;
    return this;
  }

  public PutAssessmentVideoAnswerRequest withVideo(File video) {
    this.video = video;
    return this;
  }

  public int getUserAssessmentId() {
    return userAssessmentId;
  }

  public int getUserQuestionId() {
    return userQuestionId;
  }

  public File getVideo() {
    return video;
  }
}

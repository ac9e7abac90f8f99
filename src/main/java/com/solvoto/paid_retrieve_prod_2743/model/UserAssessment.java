/*
 * Models one assessment assigned to a user: its settings, certification thresholds, viewing
 * progress, result and list of questions. fromJson builds it from a JSON object by chaining
 * with-setters, putting a default in place of each absent key. It then attaches the generated
 * certificate URL and parses each question through UserQuestion.fromJSON, which in turn parses
 * answers through UserAnswer.fromJSON. Fields change only through the with- and add- methods.
 * Checks such as isUserPassed and isCertification are computed from the stored values on each
 * call.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAssessment implements Serializable {
	private int id;
	private int bookId;
	private int userId;
	private String assessmentTitle;
	private String assessmentDescription;
	private int assessmentType;
	private boolean optionCanUserNavigateForward;
	private boolean optionShouldPresentQuestionsInRandomOrder;
	private boolean optionShouldPresentAnswersInRandomOrder;
	private boolean optionShouldAllowRetake;
	private int certificationMinimumScore;
	private int certificationMinimumMinutesRequired;
	private int minutesActuallyViewed;
	private String certificationName;
	private String certificationIssuerName;
	private boolean active;
	private boolean hasBeenSubmitted;
	private double score;
	/**
	 * Null unless fromJson saw generatedCertificateMedia or withGeneratedCertificateUrl was
	 * called.
	 */
	private String generatedCertificateUrl;
	/**
	 * Taken as given from JSON; the class never derives it from minutesActuallyViewed and
	 * certificationMinimumMinutesRequired.
	 */
	private boolean hasMetMinimumRequiredMinutes;
	/**
	 * fromJson sets this true only when certificationPdfMediaId is present and above zero.
	 */
	private boolean hasSourceCertificateFile = false;
	
	private String certifiedUserDisplayName;
	/**
	 * After fromJson, holds only the part of the received value before its first space, or an
	 * empty string when the key was absent.
	 */
	private String certificateIssuedDate;
	
	/**
	 * Stores a state id; fromJson falls back to the id of CertificationMediaStateEnum.VOID when
	 * the key is absent.
	 */
	private int certificationState;

	/**
	 * Created once and never reassigned, so getQuestions never returns null; addQuestion and
	 * addQuestions append, keeping order and duplicates.
	 */
	private List<UserQuestion> questions = new ArrayList<UserQuestion>();
	
	/**
	 * Every scalar key is optional and gets a default when absent: 0, an empty string or false,
	 * but true for optionShouldAllowRetake. A key that is present with a value of the wrong type
	 * makes its getter throw JSONException, and unlike the question and answer parsers, that
	 * exception reaches the caller. active is not read here, so a parsed assessment reports
	 * isActive false until withActive is called.
	 */
	public static UserAssessment fromJson(JSONObject jsonAssessment) throws JSONException {
		UserAssessment assessment = new UserAssessment();

		
		// An absent date becomes an empty string, which skips the split below and is stored
		// unchanged.
		String issueDate = jsonAssessment.has("certificateIssuedDate") ? jsonAssessment.getString("certificateIssuedDate") : "";
		
		
		// keep only the part before the first space (the date without a time)
		if(issueDate.contains(" "))
			issueDate=issueDate.split(" ")[0];

		// score is read with getInt, so a fractional value loses its fraction before it is widened
		// to double by withScore.
		assessment
				.withId(jsonAssessment.has("id") ? jsonAssessment.getInt("id") : 0)
				.withUserId(jsonAssessment.has("userId") ? jsonAssessment.getInt("userId") : 0)
				.withBookId(jsonAssessment.has("bookId") ? jsonAssessment.getInt("bookId") : 0)
				.withAssessmentTitle(jsonAssessment.has("assessmentTitle") ? jsonAssessment.getString("assessmentTitle") : "")
				.withAssessmentDescription(jsonAssessment.has("assessmentDescription") ? jsonAssessment.getString("assessmentDescription") : "")
				.withAssessmentType(jsonAssessment.has("assessmentType") ? jsonAssessment.getInt("assessmentType") : 0)
				.withOptionCanUserNavigateForward(jsonAssessment.has("optionCanUserNavigateForward") ? jsonAssessment.getBoolean("optionCanUserNavigateForward") : false)
				.withOptionShouldPresentQuestionsInRandomOrder(jsonAssessment.has("optionShouldPresentQuestionsInRandomOrder") ? jsonAssessment.getBoolean("optionShouldPresentQuestionsInRandomOrder") : false)
				.withOptionShouldPresentAnswersInRandomOrder(jsonAssessment.has("optionShouldPresentAnswersInRandomOrder") ? jsonAssessment.getBoolean("optionShouldPresentAnswersInRandomOrder") : false)
				.withOptionShouldAllowRetake(jsonAssessment.has("optionShouldAllowRetake") ? jsonAssessment.getBoolean("optionShouldAllowRetake") : true)
				.withCertificationMinimumScore(jsonAssessment.has("certificationMinimumScore") ? jsonAssessment.getInt("certificationMinimumScore") : 0)
				.withCertificationMinimumMinutesRequired(jsonAssessment.has("certificationMinimumMinutesRequired") ? jsonAssessment.getInt("certificationMinimumMinutesRequired") : 0)
				.withCertificationIssuerName(jsonAssessment.has("certificationIssuerName") ? jsonAssessment.getString("certificationIssuerName") : "")
				.withCertificationName(jsonAssessment.has("certificationName") ? jsonAssessment.getString("certificationName") : "")
				.withHasSourceCertificateFile(jsonAssessment.has("certificationPdfMediaId") && jsonAssessment.getInt("certificationPdfMediaId") > 0)
				.withHasBeenSubmitted(jsonAssessment.has("hasBeenSubmitted") ? jsonAssessment.getBoolean("hasBeenSubmitted") : false)
				.withHasMetMinimumRequiredMinutes(jsonAssessment.has("hasMetMinimumRequiredMinutes") ? jsonAssessment.getBoolean("hasMetMinimumRequiredMinutes") : false)
				.withMinutesActuallyViewed(jsonAssessment.has("minutesActuallyViewed") ? jsonAssessment.getInt("minutesActuallyViewed") : 0)
				.withScore(jsonAssessment.has("score") ? jsonAssessment.getInt("score") : 0)
				.withCertifiedUserDisplayName(jsonAssessment.has("certifiedUserDisplayName") ? jsonAssessment.getString("certifiedUserDisplayName") : "")
				.withCertificateIssuedDate(issueDate)
				.withCertificationState(jsonAssessment.has("certificationState") ? jsonAssessment.getInt("certificationState") : CertificationMediaStateEnum.VOID.getId())
		;
				
		// The nested object must contain originDomainUrl, or JSONException escapes fromJson; when
		// generatedCertificateMedia is absent the URL stays null rather than empty.
		if (jsonAssessment.has("generatedCertificateMedia")){
			JSONObject joMedia = jsonAssessment.getJSONObject("generatedCertificateMedia");
			assessment.withGeneratedCertificateUrl(joMedia.getString("originDomainUrl"));
		}
		
		// Questions are appended in array order after any already in the list. Each element must
		// be an object, while errors inside a question are logged by UserQuestion.fromJSON and do
		// not stop this loop.
		if (jsonAssessment.has("questions")){
			JSONArray ja = jsonAssessment.getJSONArray("questions");
			for (int i = 0; i < ja.length();i++){
				assessment.addQuestion(UserQuestion.fromJSON(ja.getJSONObject(i)));
			}
		}
		
		return assessment;
	}

	public UserAssessment withId(int id) {
		this.id = id;
		return this;
	}

	public UserAssessment withBookId(int bookId) {
		this.bookId = bookId;
		return this;
	}

	public UserAssessment withUserId(int userId) {
		this.userId = userId;
		return this;
	}
	
	public UserAssessment withAssessmentTitle(String assessmentTitle) {
		this.assessmentTitle = assessmentTitle;
		return this;
	}

	public UserAssessment withAssessmentDescription(String assessmentDescription) {
		this.assessmentDescription = assessmentDescription;
		return this;
	}

	public UserAssessment withAssessmentType(int assessmentType) {
		this.assessmentType = assessmentType;
		return this;
	}

	public UserAssessment withOptionCanUserNavigateForward(boolean optionCanUserNavigateForward) {
		this.optionCanUserNavigateForward = optionCanUserNavigateForward;
		return this;
	}

	public UserAssessment withOptionShouldPresentQuestionsInRandomOrder(boolean optionShouldPresentQuestionsInRandomOrder) {
		this.optionShouldPresentQuestionsInRandomOrder = optionShouldPresentQuestionsInRandomOrder;
		return this;
	}

	public UserAssessment withOptionShouldPresentAnswersInRandomOrder(boolean optionShouldPresentAnswersInRandomOrder) {
		this.optionShouldPresentAnswersInRandomOrder = optionShouldPresentAnswersInRandomOrder;
		return this;
	}
	
	public UserAssessment withOptionShouldAllowRetake(boolean optionShouldAllowRetake) {
		this.optionShouldAllowRetake = optionShouldAllowRetake;
		return this;
	}
	
	public UserAssessment withCertificationName(String certificationName) {
		this.certificationName = certificationName;
		return this;
	}
	
	public UserAssessment withCertificationIssuerName(String certificationIssuerName) {
		this.certificationIssuerName = certificationIssuerName;
		return this;
	}

	public UserAssessment withActive(boolean active) {
		this.active = active;
		return this;
	}

	public UserAssessment withCertificationMinimumScore(int certificationMinimumScore) {
		this.certificationMinimumScore = certificationMinimumScore;
		return this;
	}
	
	public UserAssessment withCertificationMinimumMinutesRequired(int certificationMinimumMinutesRequired) {
		this.certificationMinimumMinutesRequired = certificationMinimumMinutesRequired;
		return this;
	}
	
	public UserAssessment withMinutesActuallyViewed(int minutesActuallyViewed){
		this.minutesActuallyViewed = minutesActuallyViewed;
		return this;
		
	}

	public UserAssessment addQuestion(UserQuestion question) {
		questions.add(question);
		return this;
	}

	/**
	 * ArrayList.addAll throws NullPointerException for a null collection; the elements go after
	 * the existing questions.
	 */
	public UserAssessment addQuestions(Collection<? extends UserQuestion> questions) {
		this.questions.addAll(questions);
		return this;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by callers change this assessment.
	 */
	public List<UserQuestion> getQuestions() {
		return questions;
	}

	public boolean isActive() {
		return active;
	}

	public UserAssessment withHasBeenSubmitted(boolean hasBeenSubmitted) {
		this.hasBeenSubmitted = hasBeenSubmitted;
		return this;
	}

	public UserAssessment withScore(double score) {
		this.score = score;
		return this;
	}
	
	public UserAssessment withGeneratedCertificateUrl(String generatedCertificateUrl) {
		this.generatedCertificateUrl = generatedCertificateUrl;
		return this;
	}

	public UserAssessment withHasMetMinimumRequiredMinutes(boolean hasMetMinimumRequiredMinutes) {
		this.hasMetMinimumRequiredMinutes = hasMetMinimumRequiredMinutes;
		return this;
	}
	
	public UserAssessment withCertifiedUserDisplayName(String certifiedUserDisplayName) {
		this.certifiedUserDisplayName = certifiedUserDisplayName;
		return this;
	}

	public UserAssessment withCertificateIssuedDate(String certificateIssuedDate) {
		this.certificateIssuedDate = certificateIssuedDate;
		return this;
	}
	
	public UserAssessment withCertificationState(int certificationState) {
		this.certificationState = certificationState;
		return this;
	}
	
	public int getId() {
		return id;
	}

	public int getBookId() {
		return bookId;
	}

	public int getUserId() {
		return userId;
	}

	public String getAssessmentTitle() {
		return assessmentTitle;
	}

	public String getAssessmentDescription() {
		return assessmentDescription;
	}

	public int getAssessmentType() {
		return assessmentType;
	}

	public boolean isOptionCanUserNavigateForward() {
		return optionCanUserNavigateForward;
	}

	public boolean isOptionShouldPresentQuestionsInRandomOrder() {
		return optionShouldPresentQuestionsInRandomOrder;
	}

	public boolean isOptionShouldPresentAnswersInRandomOrder() {
		return optionShouldPresentAnswersInRandomOrder;
	}

	public boolean isOptionShouldAllowRetake() {
		return optionShouldAllowRetake;
	}

	public int getCertificationMinimumScore() {
		return certificationMinimumScore;
	}
	
	public int getCertificationMinimumMinutesRequired() {
		return certificationMinimumMinutesRequired;
	}
	
	public int getMinutesActuallyViewed() {
		return minutesActuallyViewed;
	}
	
	
	public String getCertificationName() {
		return certificationName;
	}

	public String getCertificationIssuerName() {
		return certificationIssuerName;
	}

	/**
	 * Gives the same value as isHasBeenSubmitted; both read hasBeenSubmitted.
	 */
	public boolean hasBeenSubmitted() {
		return hasBeenSubmitted;
	}

	public double getScore() {
		return score;
	}

	public String getGeneratedCertificateUrl() {
		return generatedCertificateUrl;
	}

	public boolean isHasMetMinimumRequiredMinutes() {
		return hasMetMinimumRequiredMinutes;
	}

	/**
	 * Compares the stored numeric type with the id of AssessmentTypeEnum.CERTIFICATION. A parsed
	 * assessment missing assessmentType has type 0, so it matches only if that id is 0.
	 */
	public boolean isCertification() {
		return assessmentType == AssessmentTypeEnum.CERTIFICATION.getId();
	}

	public UserAssessment withHasSourceCertificateFile(boolean hasSourceCertificateFile){
		this.hasSourceCertificateFile = hasSourceCertificateFile;
		return this;
	}
	
	/**
	 * Gives the same value as isHasSourceCertificateFile.
	 */
	public boolean hasSourceCertificateFile() {
		return hasSourceCertificateFile;
	}

	/**
	 * Recomputed on every call, and the comparison is inclusive. With a minimum of 80, a score of
	 * 80 passes and 79.5 fails; with the parsed default minimum of 0, every non-negative score
	 * passes. Neither hasBeenSubmitted nor the minutes fields are consulted.
	 */
	public boolean isUserPassed(){
		return score >= certificationMinimumScore;
	}

	public boolean isHasBeenSubmitted() {
		return hasBeenSubmitted;
	}

	public boolean isHasSourceCertificateFile() {
		return hasSourceCertificateFile;
	}

	public String getCertifiedUserDisplayName() {
		return certifiedUserDisplayName;
	}

	public String getCertificateIssuedDate() {
		return certificateIssuedDate;
	}

	public int getCertificationState() {
		return certificationState;
	}

}

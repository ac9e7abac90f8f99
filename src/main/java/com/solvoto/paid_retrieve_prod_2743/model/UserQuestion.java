/*
 * Represents one assessment question with its text, numbering, optional video and answer list.
 * fromJSON parses the scalar fields, then builds a Video from an optional media object, then
 * parses answers through UserAnswer.fromJSON. Each stage catches its own failure, so a bad part
 * leaves defaults or a partly filled object instead of stopping the later stages. hasBeenAnswered
 * reads the selected flags of those answers.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserQuestion implements Serializable {
	private int id;
	private int sortOrder;
	private String text;
	private Video video;
	private int displayNumber;
	private boolean answerWithVideo;
	private List<UserAnswer> answers = new ArrayList<UserAnswer>();
	public static UserQuestion fromJSON(JSONObject jo){
		UserQuestion uq = new UserQuestion();
		try {
			uq.withText(jo.getString("text"))
			  .withDisplayNumber(jo.getInt("displayNumber"))
			  .withId(jo.getInt("id"))
			  .withAnswerWithVideo(jo.has("answerWithVideo") ? jo.getBoolean("answerWithVideo") : false)
			  .withSortOrder(jo.getInt("sortOrder"))
			  ;
		} catch (JSONException e) {
			// A failing key skips the rest of the chain: if id is missing, text and displayNumber
			// are already set, but id, answerWithVideo and sortOrder keep their defaults.
			Log.e(UserQuestion.class.getSimpleName(), e.getMessage(), e);
		}
		if (jo.has("media")){
			try{
				JSONObject mediaJO = jo.getJSONObject("media");
				// Every video URL shares this prefix and differs only by suffix: HD adds -800.mp4,
				// SD adds -640.mp4, and the captions add .xml, _es.xml, _de.xml or _fr.xml.
				String urlFragment = "http://"+mediaJO.getString("downloadDomain")+"/"+mediaJO.getString("objectKeyWithoutExtension");
				uq.withVideo(new Video()
				.withHDUrl(urlFragment+"-800.mp4")
				.withSDUrl(urlFragment+"-640.mp4")
				.withEnglishCaptionsUrl(urlFragment+".xml")
				.withSpanishCaptionsUrl(urlFragment+"_es.xml")
				.withGermanCaptionsUrl(urlFragment+"_de.xml")
				.withFrenchCaptionsUrl(urlFragment+"_fr.xml")
				.withPosition(0))
				;
			}catch(Exception e){
				// Any failure, including a missing downloadDomain or objectKeyWithoutExtension,
				// leaves no video, so hasVideo returns false.
				uq.withVideo(null);
			}
		}
		if (jo.has("answers")){
			try {
				JSONArray ja = jo.getJSONArray("answers");
				for (int i = 0; i < ja.length(); i++){
					uq.addAnswer(UserAnswer.fromJSON(ja.getJSONObject(i)));
				}
			} catch (JSONException e) {
				// An element that is not an object stops the loop, and the answers added before it
				// are kept.
				Log.e(UserQuestion.class.getSimpleName(), e.getMessage(), e);
			}
		}
		return uq;
	}

	public UserQuestion withId(int id) {
		this.id = id;
		return this;
	}

	public UserQuestion withSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
		return this;
	}

	public UserQuestion withText(String text) {
		this.text = text;
		return this;
	}

	public UserQuestion withDisplayNumber(int displayNumber) {
		this.displayNumber = displayNumber;
		return this;
	}

	public UserQuestion withVideo(Video video) {
		this.video = video;
		return this;
	}
	
	public UserQuestion withAnswerWithVideo(boolean answerWithVideo){
		this.answerWithVideo = answerWithVideo;
		return this;
	}

	public UserQuestion addAnswer(UserAnswer answer) {
		this.answers.add(answer);
		return this;
	}

	public UserQuestion addAnswers(Collection<? extends UserAnswer> answers) {
		this.answers.addAll(answers);
		return this;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public int getId() {
		return id;
	}

	public int getDisplayNumber() {
		return displayNumber;
	}

	public String getText() {
		return text;
	}

	public Video getVideo() {
		return video;
	}
	
	public boolean hasVideo(){
		return video != null;
	}
	
	public boolean isAnswerWithVideo() {
		return answerWithVideo;
	}

	public List<UserAnswer> getAnswers() {
		return answers;
	}

    /**
     * Returns true at the first selected answer; with no answers, or none selected, it returns
     * false.
     */
    public boolean hasBeenAnswered() {
        for(UserAnswer answer : answers) {
            if(answer.isSelected())
                return true;
        }
        return false;
    }
}

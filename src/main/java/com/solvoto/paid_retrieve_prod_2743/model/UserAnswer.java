/*
 * Holds one answer option of a question: its id, text, sort order, whether it is correct and
 * whether the user selected it. fromJSON fills a new instance through the chained with-setters,
 * and each setter returns the same object.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAnswer implements Serializable {
	private int id;
	private boolean selected;
	private String text;
	private boolean correct;
	private int sortOrder;
	
	public static UserAnswer fromJSON(JSONObject jo){
		UserAnswer ua = new UserAnswer();
		try {
			ua.withId(jo.getInt("id"))
			  .withSelected(jo.getBoolean("selected"))
			  .withText(jo.getString("text"))
			  .withCorrect(jo.getBoolean("correct"))
			  .withSortOrder(jo.getInt("sortOrder"))
			  ;
		} catch (JSONException e) {
			// A missing or mistyped key stops the chain at that setter and is only logged. The
			// answer is still returned, with the fields set before the failure and defaults for
			// the rest.
			Log.e(UserAnswer.class.getSimpleName(), e.getMessage(), e);
		}
		return ua;
	}

	public UserAnswer withId(int id) {
		this.id = id;
		return this;
	}

	public UserAnswer withSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
		return this;
	}

	public UserAnswer withText(String text) {
		this.text = text;
		return this;
	}

	public UserAnswer withCorrect(boolean correct) {
		this.correct = correct;
		return this;
	}

	public UserAnswer withSelected(boolean selected) {
		this.selected = selected;
		return this;
	}

	public int getSortOrder() {
		return sortOrder;
	}
	
	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public boolean isCorrect() {
		return correct;
	}

	public boolean isSelected() {
		return selected;
	}
	
}

/*
 * Builds the JSON feedback body for a card action. Callers set the card id and action id, then
 * getFeedbackArrayObject wraps them in a one-element array.
 */
package com.velnenor.lifelog.model.cards;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardActionResponse {

    public static final String CARD_ID = "card";

    public static final String ACTION_ID = "action";

    private String mCardIdValue = null;

    private String mActionIdValue = null;

    public CardActionResponse() {
    }

    public void setCardIdValue(String cardIdValue) {
        this.mCardIdValue = cardIdValue;
    }

    public void setActionIdValue(String actionIdValue) {
        this.mActionIdValue = actionIdValue;
    }

    /**
     * Never returns null: if either id is unset the array is empty. With card "c1" and action "a1"
     * it gives [{"card":"c1","action":"a1"}].
     */
    public JSONArray getFeedbackArrayObject() {
        JSONArray feedbackArray = new JSONArray();
        if (mActionIdValue != null && mCardIdValue != null) {
            try {
                JSONObject feedbackElement = new JSONObject();
                feedbackElement.put(CARD_ID, mCardIdValue);
                feedbackElement.put(ACTION_ID, mActionIdValue);
                feedbackArray.put(feedbackElement);
            } catch (JSONException e) {
                // Ignore it
            }
        }
        return feedbackArray;
    }

}

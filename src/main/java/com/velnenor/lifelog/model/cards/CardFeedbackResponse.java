package com.velnenor.lifelog.model.cards;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for creating the JSON that will be sent as request body to the card handler. It should
 * only be used when a feedback option is selected by the user.
 * @see com.velnenor.lifelog.model.cards.CardResponse
 */
public class CardFeedbackResponse {

    public static final String OPTION_ID = "option";

    public static final String CARD_ID = "card";

    public static final String FEEDBACK_ID = "feedback";

    private String mOptionIdValue = null;

    private String mCardIdValue = null;

    private String mFeedbackIdValue = null;

    public CardFeedbackResponse() {
    }

    public void setOptionIdValue(String optionIdValue) {
        this.mOptionIdValue = optionIdValue;
    }

    public void setCardIdValue(String cardIdValue) {
        this.mCardIdValue = cardIdValue;
    }

    public void setFeedbackIdValue(String feedbackIdValue) {
        this.mFeedbackIdValue = feedbackIdValue;
    }

    /**
     * Returns null, not an empty array, unless option, card and feedback ids are all set. When all
     * are set it gives [{"option": ..., "card": ..., "feedback": ...}].
     */
    public JSONArray getFeedbackArrayObject() {
        JSONArray feedbackArray = null;
        JSONObject feedbackElement = new JSONObject();
        if (mOptionIdValue != null && mFeedbackIdValue != null && mCardIdValue != null) {
            try {
                // The array exists before the puts. If one throws, the caller gets an empty array
                // rather than null.
                feedbackArray = new JSONArray();
                feedbackElement.put(OPTION_ID, mOptionIdValue);
                feedbackElement.put(CARD_ID, mCardIdValue);
                feedbackElement.put(FEEDBACK_ID, mFeedbackIdValue);
                feedbackArray.put(feedbackElement);
            } catch (JSONException e) {
                // Ignore it
            }
        }
        return feedbackArray;
    }

}

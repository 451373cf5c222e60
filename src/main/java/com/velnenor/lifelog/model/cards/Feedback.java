package com.velnenor.lifelog.model.cards;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.ui.card.FeedBackOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for storing the feedback data sent by the lifelog registered card handler applications
 * and store it as cards items.
 */
public class Feedback {

    @SerializedName("question")
    private String mQuestion;

    @SerializedName("type")
    private String mType;

    @SerializedName("options")
    private FeedBackOptions[] mOptions;

    @SerializedName("id")
    private String mId;

    /**
     * Create a Feedback object given the ID of the feedback. It will have blank data otherwise.
     *
     * @param id the feedback id
     */
    public Feedback(String id) {
        this.mId = id;
    }

    /**
     * options must not be null because clone() is called on it. The array is copied, but the
     * FeedBackOptions objects are shared.
     */
    public Feedback(String id, FeedBackOptions[] options, String question) {
        this.mId = id;
        this.mOptions = options.clone();
        this.mQuestion = question;
    }

    public String getQuestion() {
        return mQuestion;
    }

    /**
     * Get the feedback ID. An important data which have to be passed to the handler when filling the
     * feedbacks data adding the selected option to the response.
     *
     * @see CardFeedbackResponse
     *
     * @return the feedback id
     */
    public String getId() {
        return mId;
    }

    /**
     * Get the feedback options.
     *
     * @return an array containing all the possible feedback options, or null
     */
    public FeedBackOptions[] getOptions() {
        // Shallow copy. Null when "options" was absent.
        return mOptions == null ? null : mOptions.clone();
    }

    /**
     * Every element becomes a Feedback, in input order. Unlike components, there is no type
     * filtering or validation.
     */
    public static List<Feedback> parseJsonArrayToFeedbacks(JsonArray feedBackArray) {
        Gson gson = new Gson();
        List<Feedback> feedBacks = new ArrayList<>();
        for (JsonElement json : feedBackArray) {
            feedBacks.add(gson.fromJson(json, Feedback.class));
        }
        return feedBacks;
    }

    /**
     * Null or empty input returns null. Text that is not valid JSON, or whose top level is not an
     * array, throws.
     */
    public static Feedback[] parseFeedbacks(String jsonData) {
        Feedback[] feedbacks = null;
        if (!TextUtils.isEmpty(jsonData)) {
            JsonParser parser = new JsonParser();
            JsonArray resultJsonFeedbackArray = parser.parse(jsonData).getAsJsonArray();
            List<Feedback> resultFeedbackList = parseJsonArrayToFeedbacks(resultJsonFeedbackArray);
            feedbacks = resultFeedbackList.toArray(new Feedback[resultFeedbackList.size()]);
        }
        return feedbacks;
    }

    /**
     * Null or empty input returns null, not "[]". Non-null output can be read back by
     * parseFeedbacks.
     */
    public static String getAsString(Feedback[] items) {
        if (items != null && items.length > 0) {
            final Gson gson = new GsonBuilder().create();
            return gson.toJson(items);
        }
        return null;
    }

}

/*
 * Seeds the goal store on a background thread from the bundled initial_goals.json asset, but only
 * when the sync data handler has no goal for the steps activity type. The asset is read whole, its
 * "initial_goals_data" array is handed to Gson as a list of Goal, and a non-null list is passed to
 * addGoals. Read and org.json failures are logged and swallowed, so the task then finishes without
 * adding goals.
 */
package com.velnenor.lifelog.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.provider.ContentHandlerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the initial goals from the assets when no steps goal exists yet.
 */
public class InitialGoalsTask extends AsyncTask<Void, Void, Void> {

    private final Context mContext;

    public InitialGoalsTask(Context context){
        this.mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            GoalWrapper tempGoal;
            // A stored steps goal means seeding is skipped, so later runs do not add the asset
            // goals a second time once a steps goal exists.
            tempGoal = ContentHandlerFactory.getSyncDataHandler(mContext).getGoalFromActivityType(ActivityType.STEPS.getType());

            if (tempGoal == null) {
                InputStream is = mContext.getAssets().open("initial_goals.json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                String goalsJson = new String(buffer, StandardCharsets.UTF_8);
                JSONObject goalsObject = new JSONObject(goalsJson);

                JSONArray initialGoalsArray = goalsObject.getJSONArray("initial_goals_data");
                // The anonymous TypeToken subclass keeps the generic List<Goal> type that erasure
                // would drop from a class literal, so Gson builds Goal elements rather than
                // generic maps.
                Type goalsType = new TypeToken<List<Goal>>(){}.getType();
                // The org.json array is turned back into text because Gson parses from a string
                // here.
                List<Goal> initialGoals = (List<Goal>) deserializeResponse(initialGoalsArray.toString(), goalsType);

                if (initialGoals != null) {
                    ContentHandlerFactory.getSyncDataHandler(mContext).addGoals(initialGoals);
                }
            }
        } catch (IOException | JSONException e) {
            // Exceptions with a null message are not logged at all.
            if (e.getMessage() != null) {
                Logger.e("Failed to get initial goals" + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Returns null when the JSON is malformed, which makes the caller skip addGoals; the error
     * reaches analytics only in builds whose release type is not LIVE.
     */
    private <T> T deserializeResponse(String jsonResponse, Type type) {
        T result = null;
        try {
            Gson gson = new Gson();
            result = gson.fromJson(jsonResponse, type);
        } catch (JsonSyntaxException e) {
            String errorMessage = getClass().getSimpleName() + ".deserializeResponse of type: "
                    + type.toString() + ", JsonSyntaxException: " + e.getMessage();
            if (Config.RELEASE_TYPE != ReleaseType.LIVE){
                Logger.toAnalytics(errorMessage);
            }
        }
        return result;
    }
}

package com.velnenor.lifelog.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.velnenor.lifelog.activityengine.analytics.google.CharacterSetUtils;
import com.velnenor.lifelog.activityengine.authentication.Authentication;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.sleep.SleepState;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.login.LoginUtils;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.LifeBookmark;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.model.UserRequest;
import com.velnenor.lifelog.model.Weather;
import com.velnenor.lifelog.model.cards.Body;
import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.model.challenges.ChallengeServerResponse;
import com.velnenor.lifelog.model.challenges.Components.ActionComponent;
import com.velnenor.lifelog.model.challenges.Medal;
import com.velnenor.lifelog.model.challenges.Player;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.WeatherUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * This class is responsible for handling Remote API calls.
 */
public class DataRetriever {
    private final static String LOG_TAG = DataRetriever.class.getName();

    private final static String REQUEST_PROPERTY_CONTENT_TYPE = "Content-Type";

    private final static String REQUEST_PROPERTY_AUTHORIZATION = "Authorization";

    private final static String REQUEST_METHOD_POST = "POST";

    private final static Charset UTF8 = CharacterSetUtils.getUTF8CharSet();

    private final static int READ_TIMEOUT = 60 * 1000; // default 1 minute

    private final Context mContext;

    private final String mLanguage;

    /**
     * Static single-thread executor shared by every instance, so sync, location, bookmark and
     * activity tasks run one at a time in submission order.
     */
    private final static ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Goal writes use their own thread and do not wait behind a running sync.
     */
    private final static ExecutorService sGoalExecutor = Executors.newSingleThreadExecutor();

    private final static ExecutorService sContentHandlerExecutor = Executors.newSingleThreadExecutor();

    private final AtomicBoolean mStopSync = new AtomicBoolean();

    private SyncManager.SyncListener mGoalSyncListener;

    /**
     * The medals of the last successful fetch, handed out when the server can't be reached.
     */
    private static final List<Medal> sCachedMedals = new ArrayList<>();

    /**
     * A Runnable that is told the server error of the call it follows before it runs.
     */
    public interface ServerResponseRunnable extends Runnable {
        void setServerError(ServerError serverError);
    }

    public DataRetriever(Context context) {
        mContext = context;
        Locale locale = Locale.getDefault();
        // Captured once, so later locale changes are not reflected in weather requests made by
        // this instance.
        mLanguage = locale.getLanguage();
    }

    void syncData(List<SyncManager.SyncListener> syncListeners) {
        new GetAllDataSinceLastSync(syncListeners).executeOnExecutor(sExecutor);
    }

    private class GetAllDataSinceLastSync extends AsyncTask<Void, Void, Boolean> {

        private final List<SyncManager.SyncListener> mSyncListeners;

        private GetAllDataSinceLastSync(List<SyncManager.SyncListener> listeners) {
            mSyncListeners = listeners;
        }

        @Override
        protected void onPreExecute() {
            for (SyncManager.SyncListener syncListener : mSyncListeners) {
                syncListener.onSyncStarted();
            }
            mContext.sendBroadcast(new Intent(SyncManager.ACTION_SYNC_STARTED));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            getAndStoreWeather();
            // Schedule generation of local insights
            generateInsights(System.currentTimeMillis());
            return true;
        }

        private void getAndStoreWeather() {
            List<Weather> weatherList = WeatherUtils.getWeather(mContext, mLanguage);
            // A null or empty weather list leaves stored weather unchanged.
            if (weatherList != null && !weatherList.isEmpty()) {
                SyncDataHandler syncDataHandler = ContentHandlerFactory.getSyncDataHandler(mContext);
                syncDataHandler.addWeather(weatherList);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // This runs on the main thread. Listeners and the broadcast see the result only when
            // it is non-null, while the goal check runs in either case.
            if (result != null) {
                for (SyncManager.SyncListener syncListener : mSyncListeners) {
                    syncListener.onSyncCompleted(result);
                }
                Intent intent = new Intent("com.velnenor.lifelog.ACTION_SYNC_COMPLETED");
                intent.putExtra("sync_result", result);
                mContext.sendBroadcast(intent);
            }

            GoalChecker.checkGoals(mContext);
        }
    }

    void enableSync() {
        mStopSync.set(false);
    }



    public void postLocationType(final String oldName, final LocationType newLocationType) {
        AsyncTask<Void, Void, Void> postLocation = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Removing before adding lets a rename that keeps the same name still end with the
                // new entry stored. Both steps run in one sExecutor task, so no other queued task
                // runs between them.
                ContentHandlerFactory.getSyncDataHandler(mContext).removeLocationType(oldName);
                List<LocationType> newLocationTypeList = new ArrayList<LocationType>();
                newLocationTypeList.add(newLocationType);
                ContentHandlerFactory.getSyncDataHandler(mContext).addLocationTypes(newLocationTypeList);
                return null;
            }
        };
        postLocation.executeOnExecutor(sExecutor);
    }

    public void deleteLocationType(final String name) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentHandlerFactory.getSyncDataHandler(mContext).removeLocationType(name);
            }
        });
    }

    public void putBookmark(final String timestamp, final String comment) {
        putBookmark(timestamp, comment, false);
    }

    /**
     * Stores the bookmark's note with its audio flag: the row of the same time is replaced, so a
     * bookmark with a recording keeps it.
     */
    public void putBookmark(final String timestamp, final String comment, final boolean hasAudio) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The timestamp must be a decimal string of milliseconds, or parseLong throws on
                // the executor thread.
                storeBookmarkData(new LifeBookmark[] {new LifeBookmark(0, TimeUtils
                        .parseToServerTime(Long.parseLong(timestamp)), comment, hasAudio)});
                return null;
            }
        };
        task.executeOnExecutor(sExecutor);

    }

    public void deleteBookmark(final String timestamp) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SyncDataHandler handler = ContentHandlerFactory.getSyncDataHandler(mContext);
                handler.removeBookmark(timestamp);
                return null;
            }
        };
        task.executeOnExecutor(sExecutor);
    }

    /**
     * Removes the bookmark like deleteBookmark(String), then gives the runnable the outcome and
     * runs it on the main thread. A local removal has no server error, so the error passed is
     * null.
     */
    public void deleteBookmark(final String timestamp, final ServerResponseRunnable runnable) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SyncDataHandler handler = ContentHandlerFactory.getSyncDataHandler(mContext);
                handler.removeBookmark(timestamp);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                runnable.setServerError(null);
                runnable.run();
            }
        };
        task.executeOnExecutor(sExecutor);
    }

    /**
     * Runs on the calling thread and must not be called from the main thread if the handler
     * touches storage.
     */
    public void deleteActivityFromServer(String serverId) {
        SyncDataHandler syncDataHandler = ContentHandlerFactory.getSyncDataHandler(mContext);
        syncDataHandler.removeActivityData(serverId);
    }

    public void deleteActivity(final String serverId) {
        if (TextUtils.isEmpty(serverId)) {
            Logger.e("deleteActivity server id is empty");
        } else {
            AsyncTask<Void, Void, Void> deleteActivity = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    deleteActivityFromServer(serverId);
                    return null;
                }
            };
            deleteActivity.executeOnExecutor(sExecutor);
        }
    }

    public void replaceActivityFromServer(String serverId, long start, long end) {
        if (TextUtils.isEmpty(serverId)) {
            Logger.e("replaceActivityFromServer server id is empty");
        }
        // Delete and insert run synchronously on the calling thread, in this order.
        deleteActivityFromServer(serverId);
        postManualActivity(start, end);
    }

    public void changeActivity(final String serverId, final String targetType) {
        if (TextUtils.isEmpty(serverId)) {
            Logger.e("changeActivity server id is empty");
        } else {
            AsyncTask<Void, Void, Void> deleteActivity = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    SyncDataHandler syncDataHandler = ContentHandlerFactory.getSyncDataHandler(mContext);
                    syncDataHandler.updateActivityData(serverId, targetType);
                    return null;
                }
            };
            deleteActivity.executeOnExecutor(sExecutor);
        }
    }

    public void postManualActivity(long start, long end) {
        SyncDataHandler syncDataHandler = ContentHandlerFactory.getSyncDataHandler(mContext);

        // toMinutes truncates, giving one MANUAL segment per whole minute: a 90-minute span gives
        // 90 segments, and 59,999 ms gives none. If end is before start the length is negative and
        // the array allocation throws NegativeArraySizeException.
        int length = (int) TimeUnit.MILLISECONDS.toMinutes(end - start);
        int[] segments = new int[length];
        for (int i = 0; i < segments.length; ++i) {
            segments[i] = SleepState.MANUAL.toServerValue();
        }
        // A random UUID gives every manual entry its own id, so two entries with the same times
        // are stored separately.
        SleepData sleepData = new SleepData(1, UUID.randomUUID().toString(), null, start, end, segments);
        syncDataHandler.addSleepData(sleepData);
    }

    /**
     * The listener told of the next putGoals call; it stays set for later calls.
     */
    public void setGoalSyncListener(SyncManager.SyncListener listener) {
        mGoalSyncListener = listener;
    }

    /**
     * Stores the goals locally on the goal thread. The goal sync listener, if set, hears of the
     * start and of the end on the main thread.
     */
    public void putGoals(final List<Goal> goals) {
        final SyncManager.SyncListener listener = mGoalSyncListener;
        AsyncTask<Void, Void, Boolean> putGoals = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onSyncStarted();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                if (!goals.isEmpty()) {
                    ContentHandlerFactory.getSyncDataHandler(mContext).addGoals(goals);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (listener != null) {
                    listener.onSyncCompleted(Boolean.TRUE.equals(result));
                }
            }
        };
        putGoals.executeOnExecutor(sGoalExecutor);
    }

    public void putGoal(final String goalId, final int goalValue, final boolean isPeriodic) {
        AsyncTask<Void, Void, Boolean> putGoal = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                List<Goal> goals = new ArrayList<Goal>();
                Goal goal = new Goal(goalValue, goalId, isPeriodic);
                goals.add(goal);
                ContentHandlerFactory.getSyncDataHandler(mContext).addGoals(goals);
                return false;
            }
        };
        putGoal.executeOnExecutor(sGoalExecutor);
    }


    private void generateInsights(long timeOfEvent) {
        final long interval = TimeUnit.MINUTES.toMillis(20);

        // On M and later a job is scheduled. Older versions fall back to a one-shot alarm 20
        // minutes from now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocalInsightsJobService.scheduleJob(mContext, interval, timeOfEvent);
        } else {
            Intent intent = new Intent(mContext, LocalInsightsService.class);
            intent.setAction("action_insights");
            intent.putExtra("timestamp_extra", timeOfEvent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // timestamp extra, and setting an alarm for an equal PendingIntent replaces the
            // earlier one. Repeated syncs therefore leave only the latest alarm pending.
            PendingIntent pi = PendingIntent.getService(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager =
                    (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // RTC does not wake the device, so on a sleeping device the insights run is
                // delayed until it wakes.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + interval, pi);
            }
        }
    }

    /**
     * The stop flag is checked twice: once before queueing and again when the runnable runs, so a
     * stop that arrives while the write waits in the queue still drops it.
     */
    private void storeBookmarkData(final LifeBookmark[] bookmarks) {
        if (bookmarks != null && !mStopSync.get()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!mStopSync.get()) {
                        SyncDataHandler syncDataHandler = ContentHandlerFactory
                                .getSyncDataHandler(mContext);
                        syncDataHandler.addBookmarks(bookmarks);
                    }
                }
            };
            // Bookmark writes are handed from sExecutor to a separate single thread, so a bookmark
            // may be stored after sExecutor tasks queued later than it.
            sContentHandlerExecutor.execute(runnable);
        }
    }

    /**
     * Reads the response body of the connection, falling back to the error stream.
     * @param context Not used
     * @param connection The connection to read from
     * @param error In case no stream can be read, this is the object to populate
     * @return The read response, null if no stream was available
     * @throws IOException In case reading the stream fails
     */
    static String getResponse(Context context, HttpURLConnection connection, ServerError error)
            throws IOException {
        // In case http status code is 400 or above we need to read from the error stream
        InputStream is = null;
        // For status 400 and above getInputStream throws, so the error stream is tried next. It
        // can be null when the server sent no body.
        try {
            is = connection.getInputStream();
        } catch (Exception e) {
            try {
                is = connection.getErrorStream();
            } catch (Exception e1) {
                Logger.d(LogcatCategory.SERVER_RESPONSE,
                        "getResponse :  No error stream in response but with exception message -->  "
                                + e.getMessage());
            }
            Logger.d("Exception thrown when getting response", e);
        }
        if (is == null) {
            if (error != null) {
                // This overwrites any status the caller already stored with 503.
                error.setCode(HttpURLConnection.HTTP_UNAVAILABLE);
            }
            Logger.e("InputStream and ErrorStream was null");
            return null;
        } else {
            String response;
            // Line terminators are normalised to '\r' and one follows every line, so "a\nb"
            // becomes "a\rb\r".
            response = readInputStream(is).toString();
            Logger.d(LogcatCategory.SERVER_RESPONSE, "DataRetreiver#getResponse: " + response);
            return response;
        }
    }

    private static StringBuffer readInputStream(InputStream is) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(is, Charset.defaultCharset()));
        StringBuffer respBuffer = new StringBuffer();
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            respBuffer.append(inputLine);
            respBuffer.append('\r');
        }
        in.close();
        return respBuffer;
    }

    /**
     * Method to execute any http get requests.
     * @param targetURL The URL to get data from
     * @param error The error object to fill in case an error occurs
     * @param authentication Authentication header if any
     * @return The read string, null on failure
     */
    public String executeGetFromExternalUrl(String targetURL, ServerError error,
            Authentication authentication) {
        URL url;
        HttpsURLConnection urlConnection = null;
        try {
            url = new URL(targetURL);
            // The cast requires an https URL. For another scheme it throws ClassCastException,
            // which is not an IOException, so it reaches the caller.
            urlConnection = (HttpsURLConnection) url.openConnection();
            if (urlConnection == null) {
                return null;
            }

            urlConnection.setReadTimeout(READ_TIMEOUT);

            if (authentication != null) {
                // Header value is the token type and the token joined by one space, as in "Bearer
                // abc".
                urlConnection.setRequestProperty(REQUEST_PROPERTY_AUTHORIZATION,
                        authentication.getAccessTokenType() + ' '
                        + authentication.getAccessToken());
            }

            // Reading the code sends the request. A non-200 status fills the error, but the body
            // is still read, so the returned string can be an error body.
            int code = urlConnection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && error != null) {
                String message;
                error.setCode(code);
                error.setStatus(code);
                message = urlConnection.getResponseMessage();
                error.setError(message);
                error.setMessage(message);
            }
            return getResponse(mContext, urlConnection, error);
        } catch (IOException e) {
            Logger.e(LOG_TAG,
                    "An exception occurred while accessing the external services : " + e.getMessage());
        } finally {
            if (urlConnection != null) {
                // Disconnecting in finally is safe for the returned value, because getResponse has
                // already read the whole body into a string.
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Method to execute any http POST requests.
     * @param targetURL The URL to post to
     * @param authentication The authentication object to use if any
     * @param urlParameters The string to set as body for the POST call
     * @param contentType The content type of the request
     * @param error The error object to fill in case an error occurs
     * @return The read string, null on failure
     */
    public String executePostToExternalUrl(String targetURL, String contentType,
            String urlParameters, Authentication authentication, ServerError error) {
        URL url;
        HttpsURLConnection urlConnection = null;
        try {
            url = new URL(targetURL);
            // A non-https URL fails this cast. Here the broad catch below turns that failure into
            // a null return.
            urlConnection = (HttpsURLConnection) url.openConnection();
            if (urlConnection != null) {
                urlConnection.setRequestMethod(REQUEST_METHOD_POST);
                if (contentType != null) {
                    urlConnection.setRequestProperty(REQUEST_PROPERTY_CONTENT_TYPE, contentType);
                }

                // Unlike GET, POST sends the header only when the authentication is valid.
                if (authentication != null && authentication.isValid()) {
                    urlConnection.setRequestProperty(REQUEST_PROPERTY_AUTHORIZATION,
                            authentication.getAccessTokenType() + ' '
                            + authentication.getAccessToken());
                }
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The body must be fully written and closed before getResponseCode, which sends
                // the request. A null urlParameters throws here, which is caught and gives null.
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

                wr.write(urlParameters.getBytes(UTF8));
                wr.flush();
                wr.close();

                int code = urlConnection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && error != null) {
                    String message;
                    error.setCode(code);
                    error.setStatus(code);
                    message = urlConnection.getResponseMessage();
                    error.setError(message);
                    error.setMessage(message);
                }
                return getResponse(mContext, urlConnection, error);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG,
                    "An exception occurred while accessing the external services : " + e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Builds the URL of a resource of the signed-in user on the app's server, the same server and
     * API version ServerAuth uses.
     * @param authentication Gives the user id
     * @param path Path below the user's resource, may be empty
     * @param query Encoded query parameters to append, may be null
     * @return The URL
     */
    public static String buildUrl(Authentication authentication, String path, String query) {
        Uri.Builder builder = Uri.parse(ServerCommon.getServerUrl()).buildUpon()
                .appendEncodedPath("users")
                .appendPath(authentication.getUserId());
        if (!TextUtils.isEmpty(path)) {
            builder.appendEncodedPath(path);
        }
        builder.appendQueryParameter("v", ServerCommon.SERVER_API_ID);
        String url = builder.build().toString();
        if (!TextUtils.isEmpty(query)) {
            url += "&" + query;
        }
        return url;
    }

    /**
     * Sends a DELETE for the URL. The outcome is only reported through the error.
     */
    public static void executeDelete(Context context, String url, Authentication authentication,
            ServerError error) {
        Request request = newRequestBuilder(url, authentication).delete().build();
        executeRequest(context, request, error);
    }

    private static Request.Builder newRequestBuilder(String url, Authentication authentication) {
        Request.Builder builder = new Request.Builder().url(url);
        if (authentication != null) {
            builder.header(REQUEST_PROPERTY_AUTHORIZATION,
                    authentication.getAccessTokenType() + ' ' + authentication.getAccessToken());
        }
        return builder;
    }

    /**
     * Runs the request through ServerCommon. An unsuccessful status fills the error with its code
     * and message; no response at all sets 503.
     * @return The body of a successful response, null otherwise
     */
    private static byte[] executeRequestForBytes(Context context, Request request,
            ServerError error) {
        try (Response response = ServerCommon.executeHttpClientRequest(context, request)) {
            if (response.isSuccessful()) {
                return response.body().bytes();
            }
            if (error != null) {
                error.setCode(response.code());
                error.setStatus(response.code());
                error.setMessage(response.message());
                error.setError(response.message());
            }
        } catch (IOException e) {
            Logger.d("DataRetriever request failed: ", e);
            if (error != null) {
                error.setCode(HttpURLConnection.HTTP_UNAVAILABLE);
            }
        }
        return null;
    }

    private static String executeRequest(Context context, Request request, ServerError error) {
        byte[] body = executeRequestForBytes(context, request, error);
        return body == null ? null : new String(body, UTF8);
    }

    /**
     * GET of a resource of the signed-in user; null without a valid sign-in or on failure.
     */
    private String getFromServer(String path, String query) {
        Authentication authentication = LoginUtils.getValidAuthentication(mContext);
        if (authentication == null) {
            return null;
        }
        Request request = newRequestBuilder(buildUrl(authentication, path, query), authentication)
                .build();
        return executeRequest(mContext, request, new ServerError());
    }

    private String sendToServer(String method, String path, String json) {
        Authentication authentication = LoginUtils.getValidAuthentication(mContext);
        if (authentication == null) {
            return null;
        }
        Request request = newRequestBuilder(buildUrl(authentication, path, null), authentication)
                .method(method, RequestBody.create(ServerCommon.JSON, json))
                .build();
        return executeRequest(mContext, request, new ServerError());
    }

    /**
     * Fetches the user's locations between the two server-format times and stores them. Nothing
     * is stored when the fetch fails.
     */
    public void getAndStoreLocations(Authentication authentication, String from, String to) {
        if (authentication == null) {
            return;
        }
        String url = buildUrl(authentication, "locations",
                "start_time=" + Uri.encode(from) + "&end_time=" + Uri.encode(to));
        String data = executeRequest(mContext, newRequestBuilder(url, authentication).build(),
                new ServerError());
        if (data != null) {
            try {
                MoveLocation[] locations = new Gson().fromJson(data, MoveLocation[].class);
                if (locations != null && locations.length > 0) {
                    List<MoveLocation[]> list = new ArrayList<>();
                    list.add(locations);
                    ContentHandlerFactory.getSyncDataHandler(mContext).addLocations(list);
                }
            } catch (JsonSyntaxException e) {
                Logger.e(LOG_TAG, "Unreadable locations: " + e.getMessage());
            }
        }
    }

    /**
     * Sends the changed profile fields to the server on the sync thread; the caller has already
     * stored them locally.
     */
    public void putUserInfo(final UserRequest user) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendToServer("PUT", "", new Gson().toJson(user));
            }
        });
    }

    /**
     * Sends a card action. Runs on the calling thread.
     * @return true when the server accepted it
     */
    public boolean postAction(JSONArray actions) {
        return sendToServer(REQUEST_METHOD_POST, "cards/actions", actions.toString()) != null;
    }

    /**
     * Sends card feedback answers. Runs on the calling thread.
     * @return true when the server accepted them
     */
    public boolean postFeedback(JSONArray feedback) {
        return sendToServer(REQUEST_METHOD_POST, "cards/feedback", feedback.toString()) != null;
    }

    /**
     * Fetches the audio recorded with the bookmark at the timestamp. Runs on the calling thread.
     * @return The audio, null when there is none or it can't be fetched
     */
    public byte[] getAudioForBookmark(String timestamp) {
        Authentication authentication = LoginUtils.getValidAuthentication(mContext);
        if (authentication == null) {
            return null;
        }
        String url = buildUrl(authentication, "bookmarks/" + Uri.encode(timestamp) + "/audio",
                null);
        return executeRequestForBytes(mContext, newRequestBuilder(url, authentication).build(),
                new ServerError());
    }

    /**
     * Fetches the user's challenges and replaces the stored ones with them. A failed fetch keeps
     * the stored challenges. Runs on the calling thread.
     * @param unused Every caller passes false; the fetch does not depend on it
     */
    public void getAndStoreChallenges(boolean unused) {
        String data = getFromServer("challenges", null);
        if (data != null) {
            List<Challenge> challenges = Challenge.parseChallenges(mContext, data);
            if (challenges != null) {
                ContentHandlerFactory.getChallengesHandler(mContext)
                        .syncChallengesLocalState(challenges);
            }
        }
    }

    /**
     * Fetches the player and stores it. Runs on the calling thread.
     */
    public void getAndStorePlayer() {
        Player player = Player.parsePlayer(mContext, getFromServer("player", null));
        if (player != null) {
            ContentHandlerFactory.getChallengesHandler(mContext).addPlayerData(player);
        }
    }

    /**
     * Fetches the user's medals. When the fetch fails the medals of the last successful one are
     * returned. Runs on the calling thread.
     */
    public List<Medal> getAndCacheMedals(Context context) {
        String data = getFromServer("medals", null);
        List<Medal> medals = null;
        if (data != null) {
            try {
                medals = Medal.fromJson(data);
            } catch (JsonSyntaxException e) {
                Logger.e(LOG_TAG, "Unreadable medals: " + e.getMessage());
            }
        }
        synchronized (sCachedMedals) {
            if (medals != null) {
                sCachedMedals.clear();
                sCachedMedals.addAll(medals);
            }
            return new ArrayList<>(sCachedMedals);
        }
    }

    /**
     * Sends the action of a challenge's button as its perform part describes it: to its URL with
     * its method and body. Runs on the calling thread.
     * @return The server's answer, null when there is none
     */
    public ChallengeServerResponse performChallengeAction(ActionComponent action) {
        Authentication authentication = LoginUtils.getValidAuthentication(mContext);
        if (authentication == null || action.getPerform() == null) {
            return null;
        }
        String method = TextUtils.isEmpty(action.getPerform().getMethod())
                ? REQUEST_METHOD_POST : action.getPerform().getMethod().toUpperCase(Locale.US);
        String json = new Gson().toJson(action.getPerform().getBody());
        Request request = newRequestBuilder(action.getPerform().getUrl(), authentication)
                .method(method, RequestBody.create(ServerCommon.JSON, json))
                .build();
        return parseChallengeResponse(executeRequest(mContext, request, new ServerError()));
    }

    /**
     * Cancels the challenge with the id. Runs on the calling thread.
     * @return The server's answer, null when there is none
     */
    public ChallengeServerResponse cancelChallenge(String challengeId) {
        return parseChallengeResponse(sendToServer(REQUEST_METHOD_POST,
                "challenges/" + Uri.encode(challengeId),
                "{\"action\":\"" + Body.CHALLENGE_OPERATION + "\",\"operation\":\""
                        + Body.OPERATION_DISMISS + "\"}"));
    }

    private static ChallengeServerResponse parseChallengeResponse(String data) {
        if (data == null) {
            return null;
        }
        try {
            return new Gson().fromJson(data, ChallengeServerResponse.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}

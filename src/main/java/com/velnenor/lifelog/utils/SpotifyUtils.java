/*
 * Supports Spotify in two ways: spotting and fixing missing playback broadcasts, and fetching
 * album art over the network. The broadcast check counts Spotify app records and sessions with
 * Spotify log data through the sync data handler. The dialog sends the user to Spotify's settings,
 * or to its launch screen if that fails. Album art goes from a colon-separated id to a track
 * lookup on the Web API, whose JSON is parsed into small Gson classes, and then to a download of
 * one image URL decoded into a Bitmap. A single static token holder, created on first use, gets a
 * client-credentials token with Basic auth and reuses it as a Bearer token until about 95% of its
 * lifetime has passed.
 */
package com.velnenor.lifelog.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.CharacterSetUtils;
import com.velnenor.lifelog.activityengine.authentication.Authentication;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.service.DataRetriever;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Helper functions to generate spotify dialog and extract album art.
 */
public class SpotifyUtils {

    /**
     * Content type of the token POST body.
     */
    private static final String CONTENT_TYPE =
            "application/x-www-form-urlencoded";
    private static final String AUTH_URI =
            "https://accounts.spotify.com/api/token";

    /**
     * Track lookup base; the id after the last colon of the album art id is appended directly, so
     * the trailing slash is needed.
     */
    private static final String BASE_URI = "https://api.spotify.com/v1/tracks/";
    /**
     * Charset used to turn ID into bytes before Base64 encoding.
     */
    private static final Charset UTF8 = CharacterSetUtils.getUTF8CharSet();

    /**
     * Colon-joined pair that is Base64-encoded into the Basic credential of every token request.
     */
    private static final String ID =
            "YOUR_SPOTIFY_CLIENT_ID:YOUR_SPOTIFY_CLIENT_SECRET";
    /**
     * Form body for the token POST, asking for an app-level token with no user sign-in.
     */
    private static final String URL_PARAMETERS = "grant_type=client_credentials";

    /**
     * Bearer goes with the fetched access token, Basic with the encoded ID.
     */
    private static final String TOKEN_TYPE_BEARER = "Bearer";
    private static final String TOKEN_TYPE_BASIC = "Basic";

    /**
     * Shared by all album art calls in the process; created lazily with the first context passed
     * to getAlbumArtFromId and kept after that.
     */
    @SuppressLint("StaticFieldLeak")
    private static SpotifyAccessToken sAccessToken;

    /**
     * Utility class, no instantiation needed.
     */
    private SpotifyUtils() {

    }

    /**
     * Shows a dialog to ask user to change spotify settings.
     *
     * @param activity Activity
     * @return Dialog
     */
    public static AlertDialog createDeviceBroadcastDialog(final Activity activity) {
        // The dialog can't be cancelled by back or an outside touch, so the user must press a
        // button, and both buttons mark the hint dismissed.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.content_music_dialog_spotify_settings_title)
                .setMessage(R.string.content_music_dialog_spotify_text)
                .setPositiveButton(R.string.dialog_button_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marks the hint dismissed before leaving for Spotify.
                SharedPreferencesHelper.setSpotifySettingsHintDismissed(
                        activity.getApplicationContext());
                openSpotifyForSettingsChange(activity);
            }
        }).setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferencesHelper.setSpotifySettingsHintDismissed(activity);
            }
        }).setCancelable(false)
                .create();
    }

    /**
     * Prompts the user to the Spotify application if it is installed
     *
     * @param context Sending {@link Activity}
     */
    public static void openSpotifyForSettingsChange(Activity context) {
        // Tries Spotify's preferences deep link first, falls back to the app's launch screen, and
        // only logs when neither works.
        try {
            Intent spotifyIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("spotify:internal:preferences"));
            // Limiting the intent to the Spotify package stops it resolving to another app; if
            // Spotify has no matching activity, startActivity throws ActivityNotFoundException.
            spotifyIntent.setPackage("com.spotify.music");
            context.startActivity(spotifyIntent);
        } catch (ActivityNotFoundException e) {
            Logger.d("Failed to open Spotify Settings Screen");
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // activity.
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage("com.spotify.music");
            if (intent != null) {
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e2) {
                    Logger.d("Failed to open Spotify Main application");
                }
            } else {
                Logger.d("No Spotify Application installed");
            }
        }
    }

    /**
     * Checks if Spotify Correctly broadcasts playback to Lifelog.
     * If Spotify was logged at least 3 times during the last week and no session in that
     * period contains statusLog data then return true, else return false.
     *
     * @param context the context
     * @return true if 3 records exist but no session containing spotify meta data exists
     */
    public static boolean isDeviceBroadcastStatusOff(Context context) {
        SyncDataHandler syncHandler = ContentHandlerFactory.getSyncDataHandler(context);

        long oneWeekAgo = System.currentTimeMillis() - (7 * DateUtils.DAY_IN_MILLIS);
        long spotifyLogged = syncHandler.getNumberOfApplicationData(oneWeekAgo, -1,
                "com.spotify.music", 3);
        // Fewer than three Spotify records this week is too little usage to judge, so the status
        // counts as on.
        if (spotifyLogged < 3) {
            return false;
        }
        // A single session with Spotify log data shows broadcasts arrive; only zero such sessions,
        // together with at least three app records, reports off.
        long statusLogged = syncHandler.getNumberOfSessionsWithSpotifyLog(oneWeekAgo, -1, 1);

        return statusLogged == 0;
    }

    /**
     * Checks if Spotify has been logged since the start of today.
     *
     * @param context the context
     * @return true if at least one Spotify record exists for today
     */
    public static boolean isSpotifyUsedToday(Context context) {
        SyncDataHandler syncHandler = ContentHandlerFactory.getSyncDataHandler(context);

        // The window starts at the start of the current day as computed by TimeUtils.
        long dayStart = TimeUtils.getStartOfDay(System.currentTimeMillis());
        long spotifyLogged = syncHandler.getNumberOfApplicationData(dayStart, -1,
                "com.spotify.music", 1);
        return spotifyLogged > 0;
    }

    /**
     * Get album art from a spotify uri. This requires a network access.
     *
     * @param context the context
     * @param albumArtId the spotify uri containing the album art
     * @return the album art or null when no art was available
     */
    public static Bitmap getAlbumArtFromId(Context context, String albumArtId) {
        // idIndex is the position after the last colon. With no colon, lastIndexOf gives -1, so
        // idIndex is 0 and the whole string is used. Example: "spotify:track:abc" gives 14 and the
        // id "abc".
        int idIndex = albumArtId.lastIndexOf(":") + 1;
        // Rejects an empty id or one that ends in a colon. For "spotify:track:" idIndex is 14,
        // equal to the length, so nothing follows it.
        if (idIndex > albumArtId.length() - 1) {
            return null;
        }

        if (sAccessToken == null) {
            sAccessToken = new SpotifyAccessToken(context);
        }

        String spotifyID = albumArtId.substring(idIndex);
        String url = BASE_URI + spotifyID;

        // The retriever fills error, and getAlbumArt checks it; a code of 0 counts as success.
        ServerError error = new ServerError();
        DataRetriever retriever = new DataRetriever(context);
        // getAuthentication may first POST for a new token, and both requests run on the calling
        // thread.
        String response = retriever.executeGetFromExternalUrl(
                url, error, sAccessToken.getAuthentication());
        return getAlbumArt(response, error);
    }

    private static Bitmap getAlbumArt(String response, ServerError error) {
        // Parses only when a body arrived and no error code was set; otherwise it logs the error
        // and returns null.
        if (response != null && error.getCode() == 0) {
            Gson gson = new Gson();
            SpotifyTrack spotifyTrack = gson.fromJson(response, SpotifyTrack.class);
            SpotifyAlbum album = spotifyTrack.mAlbum;
            if (album != null) {
                SpotifyImage[] images = album.mImages;
                if (images != null && images.length > 0) {
                    // Takes the last entry of the images array, in whatever order the response
                    // lists them.
                    String url = images[images.length - 1].mUrl;
                    if (!TextUtils.isEmpty(url)) {
                        return bitmapFromUrl(url);
                    }
                }
            }
        } else {
            Logger.e("Error when getting album art:" + error);
        }
        return null;
    }

    /**
     * urlString must be https for the cast to succeed. Returns null on IOException, and
     * decodeStream returns null for data it can't decode.
     */
    private static Bitmap bitmapFromUrl(String urlString) {
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            Logger.e("Exception in SpotifyUtils#bitmapFromUrl " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * These Gson classes mirror only the nested path track.album.images[].url; Gson skips other
     * fields.
     */
    private static class SpotifyImage {
        @SerializedName("url")
        private String mUrl;
    }

    private static class SpotifyAlbum {
        @SerializedName("images")
        private SpotifyImage[] mImages;
    }

    private static class SpotifyTrack {
        @SerializedName("album")
        private SpotifyAlbum mAlbum;
    }

    /**
     * expires_in is in seconds; isTimeToRefresh converts it.
     */
    private static class SpotifyCredentials {
        @SerializedName("access_token")
        private String mAccessToken;
        @SerializedName("expires_in")
        private int mExpiresIn;
    }

    /**
     * getAuthentication is synchronized, so concurrent callers share one refresh and never see a
     * half-updated token.
     */
    private static class SpotifyAccessToken {

        private final Context mContext;
        private final DataRetriever mDataRetriever;

        private Authentication mAuthentication;
        private SpotifyCredentials mCredentials;

        /**
         * Millisecond time when the last token request started; the expiry check counts from it.
         */
        private long mRefreshedAt;

        public SpotifyAccessToken(Context context) {
            mContext = context;
            mDataRetriever = new DataRetriever(context);
        }

        /**
         * May return null after a failed token request.
         */
        public synchronized Authentication getAuthentication() {
            refreshSpotifyTokenIfNeeded();
            return mAuthentication;
        }

        private void refreshSpotifyTokenIfNeeded() {
            // The null checks come first, so isTimeToRefresh runs only when mCredentials exists.
            if (mAuthentication == null || mCredentials == null || isTimeToRefresh()) {
                refreshSpotifyToken();
            }
        }

        private boolean isTimeToRefresh() {
            long now = System.currentTimeMillis();
            // Refreshes at 95% of the lifetime. Example: expires_in 3600 gives 3,600,000 ms × 0.95
            // = 3,420,000 ms, that is 57 minutes after mRefreshedAt. An expires_in of 0 triggers a
            // refresh on every call.
            long timeToRefresh = mRefreshedAt
                    + (long) (TimeUnit.SECONDS.toMillis(mCredentials.mExpiresIn) * 0.95f);
            return now >= timeToRefresh;
        }

        private void refreshSpotifyToken() {
            byte[] bytes = ID.getBytes(UTF8);
            // NO_WRAP keeps the encoded value on one line for use as a header value.
            String encoded = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);

            Authentication basicAuthentication = new SpotifyAuthentication(encoded, TOKEN_TYPE_BASIC);
            ServerError error = new ServerError();
            // Stamped before the request, so request latency counts against the lifetime and the
            // refresh comes slightly early.
            mRefreshedAt = System.currentTimeMillis();
            String response = mDataRetriever.executePostToExternalUrl(
                    AUTH_URI, CONTENT_TYPE, URL_PARAMETERS, basicAuthentication, error);
            if (!TextUtils.isEmpty(response)) {
                mCredentials = new Gson().fromJson(response, SpotifyCredentials.class);
                // Guards against a null parse result; mAccessToken inside it may still be null,
                // which isValid then reports.
                if (mCredentials != null) {
                    mAuthentication = new SpotifyAuthentication(mCredentials.mAccessToken,
                            TOKEN_TYPE_BEARER);
                }
            } else {
                // Reports the failure as a music error analytics event carrying the server error
                // text.
                Event event = EventFactory.createEvent(EventCategory.MUSIC, EventAction.ERROR,
                        EventLabel.MUSIC, error.toString());
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();
                // Clearing both forces a new token request on the next getAuthentication call.
                mCredentials = null;
                mAuthentication = null;
            }
        }

        /**
         * Wraps a token string and its type, with no user id and an expiration of -1;
         * SpotifyAccessToken tracks expiry itself.
         */
        private static class SpotifyAuthentication implements Authentication {
            private final String mAccessToken;
            private final String mAccessTokenType;

            private SpotifyAuthentication(String accessToken, String accessTokenType) {
                mAccessToken = accessToken;
                mAccessTokenType = accessTokenType;
            }

            @Override
            public String getUserId() {
                return null;
            }

            @Override
            public String getAccessToken() {
                return mAccessToken;
            }

            @Override
            public String getAccessTokenType() {
                return mAccessTokenType;
            }

            @Override
            public long getExpirationTime() {
                return -1;
            }

            @Override
            public boolean isValid() {
                // Checks only that a token string is present, not its age.
                return (mAccessToken != null);
            }
        }
    }
}

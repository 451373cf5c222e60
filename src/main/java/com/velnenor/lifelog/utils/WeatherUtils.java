package com.velnenor.lifelog.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;

import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.Weather;
import com.velnenor.lifelog.service.ServerCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Get weather utility class
 */
public class WeatherUtils {

    /**
     * The setter and getter share this key. Renaming it loses the unit each user has already
     * stored.
     */
    public static final String KEY_PROFILE_TEMPERATURE_FAHRENHEIT =
            "profile_temperature_fahrenheit";
    /**
     * Minimum number of hours between two weather fetches.
     */
    private static final int INTERVAL_IN_HOURS = 2;
    /**
     * Each observation is valid from one hour before to one hour after it. An observation at 10:00
     * gives 09:00 to 11:00.
     */
    private static final int PADDING_IN_HOURS = 1;
    /**
     * Read timeout in milliseconds (60 s). No connect timeout is set.
     */
    private static final int READ_TIMEOUT = 60000;
    /**
     * The weather API's paths, below the server URL of {@link ServerCommon#getServerUrl()}.
     */
    private static final String LOCATION_URI =
            "locations/v1/cities/geoposition/search.json";
    private static final String CURRENT_CONDITIONS =
            "currentconditions/v1/";
    /**
     * A query (q) is used to specify the geo position.
     */
    private static final String QUERY = "q";
    /**
     * A parameter (apikey) is used to specify the AccuWeather API Key.
     */
    private static final String API_KEY = "apikey";
    /**
     * A parameter (partner) is used to specify parameters for the AccuWeather.
     */
    private static final String PARTNER = "partner";
    /**
     * The accuweather partner code for Sony.
     */
    private static final String SONY_PARTNER_CODE = "sonymobilelog";
    /**
     * A parameter (language) is used to specify desired language code for the AccuWeather.
     */
    private static final String LANGUAGE = "language";

    /**
     * Component 1 of the API key.
     */
    public static String API_KEY_PART_A;

    /**
     * Component 2 of the API key.
     */
    public static String API_KEY_PART_B;

    /**
     * Component 3 of the API key.
     */
    public static byte[] API_KEY_PART_C;

    private WeatherUtils() {
    }

    /**
     * Set desired temperature unit preference.
     * @param context Context
     * @param isFahrenheit temperature unit preference
     */
    public static void setFahrenheitAsUnit(Context context, boolean isFahrenheit) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_PROFILE_TEMPERATURE_FAHRENHEIT, isFahrenheit);
        editor.apply();
    }

    /**
     * Default temperature unit preference in Fahrenheits if OS locale is US,
     * otherwise Celsius is used
     * @param context Context
     * @return if temperature is in Fahrenheits return true
     */
    public static boolean getFahrenheitAsUnit(Context context) {
        // Used only until a unit has been stored. Only the exact en_US locale defaults to
        // Fahrenheit, so es_US gets Celsius.
        boolean defValue = Locale.getDefault().equals(Locale.US);
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_PROFILE_TEMPERATURE_FAHRENHEIT, defValue);
    }

    /**
     * Get list of weather objects with validity time span, icon, temperature in celsius
     * and link.
     * @param context App context
     * @param language to be used for the weather report
     * @return If no location or getting fails an empty list is returned.
     */
    public static List<Weather> getWeather(Context context, String language) {

        // Never null. It stays empty when any step below fails or when the interval has not
        // passed.
        List<Weather> weatherList = new ArrayList<Weather>();

        // shouldGetWeather stores the current time whenever it returns true, so the next attempt
        // waits the full interval even if the steps below fail.
        if (shouldGetWeather(context)) {

            // Get accuweather location key needed for getting weather data.
            URL locationKeyUrl = getLocationKeyUrl(context);
            if (locationKeyUrl != null) {
                String response = executeGet(locationKeyUrl);
                if (response == null) {
                    Logger.d(
                            LogcatCategory.WEATHER,
                            "Failed to get location response from Accuweather");
                } else {
                    AccuweatherLocationResponse locationResponse = null;
                    try {
                        locationResponse = new Gson().fromJson(response,
                                AccuweatherLocationResponse.class);
                    } catch (JsonSyntaxException jse) {
                        Logger.d(
                                LogcatCategory.WEATHER,
                                "Failed to parse location response from Accuweather");
                    }

                    if (locationResponse != null) {
                        // Get weather data for the current location.
                        URL weatherUrl = getWeatherUrl(context, locationResponse.mKey, language);
                        response = executeGet(weatherUrl);
                        if (response == null) {
                            Logger.d(
                                    LogcatCategory.WEATHER,
                                    "Failed to get weather response from Accuweather");
                        } else {

                            // A TypeToken is needed because the response is a JSON array and the
                            // generic list type is erased at runtime.
                            Type collectionType = new TypeToken<List<AccuweatherResponse>>(){}
                                    .getType();
                            List<AccuweatherResponse> weatherResponse = null;
                            try {
                                weatherResponse = new Gson().fromJson(response, collectionType);
                            } catch (JsonSyntaxException jse) {
                                Logger.d(
                                        LogcatCategory.WEATHER,
                                        "Failed to parse weather response from Accuweather");
                            }

                            // Set min and max validate time to where weather
                            // is valid by + and - PADDING_IN_HOURS hours.
                            if (weatherResponse != null && weatherResponse.size() > 0) {
                                for (AccuweatherResponse wResponse : weatherResponse) {
                                    // The partner parameter is added to every link before it is
                                    // stored.
                                    String linkWithPartnerCode = Uri.parse(wResponse.mMobileLink)
                                            .buildUpon()
                                            .appendQueryParameter(PARTNER, SONY_PARTNER_CODE)
                                            .build().toString();
                                    // The offset in the observation string is kept, and toString
                                    // writes the window bounds in ISO 8601 format.
                                    DateTime obsTime = DateTime.parse(wResponse.mObservationTime);
                                    Weather weather = new Weather(obsTime
                                            .minusHours(PADDING_IN_HOURS).toString(),
                                            obsTime.plusHours(PADDING_IN_HOURS)
                                            .toString(),
                                            wResponse.mWeatherIconId,
                                            wResponse.mTemperature
                                                    .accuweatherMetricTemperatureValue.mValue,
                                            linkWithPartnerCode);
                                    Logger.d(
                                            LogcatCategory.WEATHER,
                                            "Adding weather: " + weather.toString());
                                    weatherList.add(weather);
                                }
                            }
                        }
                    }
                }
            }
        }
        return weatherList;
    }


    /**
     * Check if Lifelog should try to get new weather from the accuweather API.
     * @param context App context
     * @return True if we should try to get weather
     */
    private static boolean shouldGetWeather(Context context) {
        boolean allowToGetTime = false;
        // Both fine and coarse location permission are required. If either is missing, no request
        // is made and the stored time is left unchanged.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            DateTime currentTime = DateTime.now();
            DateTime lastGetTime = new DateTime(SharedPreferencesHelper
                    .getLastWeatherTime(context));

            // More than two hours must have passed. With a last fetch at 10:00, a call at exactly
            // 12:00 does not fetch, but one at 12:01 does.
            if (currentTime.minusHours(INTERVAL_IN_HOURS).isAfter(lastGetTime)) {
                allowToGetTime = true;
                // The time is stored before any request is made, so a failed fetch is not retried
                // until the interval passes again.
                SharedPreferencesHelper.setLastWeatherTime(context, currentTime.getMillis());
                Logger.d(LogcatCategory.WEATHER, "Should get weather");
            } else {
                Logger.d(LogcatCategory.WEATHER, "Should not get weather");
            }
        } else {
            Logger.d(
                    LogcatCategory.WEATHER,
                    "Not permitted to get Location, will not try to get weather.");
        }
        return allowToGetTime;
    }

    /**
     * Get URL for finding AccuWeather location key.
     * @param context app context
     * @return 'null' is returned if determining the location or building URL fails
     */
    private static URL getLocationKeyUrl(Context context) {

        URL locationKeyUrl = null;

        Location location = LocationUtils.getLocation(context);
        if (location != null) {
            // The query is "latitude,longitude" in decimal degrees, e.g. "59.33,18.06".
            // appendQueryParameter encodes the comma.
            String query = location.getLatitude() + "," + location.getLongitude();
            try {
                Uri uri = Uri.parse(ServerCommon.getServerUrl() + LOCATION_URI);
                String locationUriString = uri.buildUpon().appendQueryParameter(QUERY, query)
                        .appendQueryParameter(API_KEY, getApiKey(context))
                        .build().toString();
                locationKeyUrl = new URL(locationUriString);
            } catch (MalformedURLException e) {
                Logger.d(LogcatCategory.WEATHER, "Failed to build Accuweather location key url");
                locationKeyUrl = null;
            }
        }

        return locationKeyUrl;
    }

    /**
     * Builds URL for requesting current weather from AccuWeather.
     * @param context app context
     * @param locationKey AccuWeather location key
     * @param language language code to be used in the AccuWeather report
     * @return 'null' is returned if building URL fails.
     */
    private static URL getWeatherUrl(Context context, String locationKey, String language) {

        URL weatherUrl = null;
        try {
            Uri uri = Uri.parse(ServerCommon.getServerUrl() + CURRENT_CONDITIONS);
            String currentConditionsString = uri.buildUpon()
                    .appendEncodedPath(locationKey)
                    .appendQueryParameter(API_KEY, getApiKey(context))
                    .appendQueryParameter(LANGUAGE, language).build()
                    .toString();
            weatherUrl = new URL(currentConditionsString);
        } catch (MalformedURLException e) {
            Logger.d(LogcatCategory.WEATHER, "Failed to build Accuweather current conditions url");
            weatherUrl = null;
        }

        return weatherUrl;
    }

    /**
     * Executes an HTTP GET request to the provided URL and returns
     * the response as a String
     * @param url The URL to access.
     * @return the string result, null on error
     */
    private static String executeGet(URL url) {

        HttpURLConnection httpsURLConnection = null;
        try {
            httpsURLConnection = (HttpURLConnection) url.openConnection();
            if (httpsURLConnection == null) {
                return null;
            }

            httpsURLConnection.setReadTimeout(READ_TIMEOUT);
            int responseCode = httpsURLConnection.getResponseCode();
            // A non-OK status is only logged and reading still goes ahead. For error statuses,
            // HttpURLConnection.getInputStream throws, so getResponse returns null.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String responseMessage = httpsURLConnection.getResponseMessage();
                Logger.d(
                        LogcatCategory.WEATHER,
                        "Getting weather from Accuweather failed: " + responseCode + ", "
                                + responseMessage);
            }
            return getResponse(httpsURLConnection);
        } catch (IOException e) {
            Logger.e("Weather", "An exception occurred while accessing the weather services : "
                    + e.getMessage());
        } finally {
            if (httpsURLConnection != null) {
                // This runs after getResponse has read the body, so disconnecting here does not
                // cut the read short.
                httpsURLConnection.disconnect();
            }
        }

        return null;
    }

    /** Parse inputstream to string.
     *
     * @param urlConnection urlConnection object
     * @return string, null on error
     */
    private static String getResponse(HttpURLConnection urlConnection) {
        String result = null;
        // The stream is closed automatically. Any exception, including runtime ones, results in
        // null.
        try (InputStream is = urlConnection.getInputStream()){
            result = readInputStream(is).toString();
        } catch (Exception e) {
            Logger.d(LogcatCategory.WEATHER, "Exception thrown when getting response", e);
        }
        return result;
    }

    /** Read InputStream line by line, ending each line with '\r'
     *
     * @param is InputStream
     * @return StringBuffer
     * @throws IOException
     */
    private static StringBuffer readInputStream(InputStream is) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is,
                Charset.defaultCharset()));
        String line;
        StringBuffer response = new StringBuffer();
        // readLine strips line terminators. Each line is followed by '\r', including the last one;
        // JSON parsing treats '\r' as whitespace.
        while ((line = rd.readLine()) != null) {
            response.append(line);
            response.append('\r');
        }
        rd.close();

        return response;
    }

    /**
     * Decode the API key parts with the signature hash of this APK.
     * @return the API key
     */
    private static String getApiKey(Context context) {
        // The key depends on the certificate the APK is signed with. A differently signed build
        // yields different key bytes.
        byte[] signatureHash = getSignatureSHA256(context);

        return concatKey(API_KEY_PART_A, API_KEY_PART_B, API_KEY_PART_C, signatureHash);
    }

    /**
     * This method XOR decodes the key parts(A & B, Base16) with the signature hash and decodes
     * the part(C, Base64). And concatenate all the parts.
     * @param partA key part A encoded in Base16
     * @param partB key part B encoded in Base16
     * @param partC key part C encoded in Base64, it will be decoded before being XOR'd.
     * @param signatureHash signature hash of this APK
     * @return concatenated key
     */
    private static String concatKey(
            String partA, String partB, byte[] partC, byte[] signatureHash) {
        // Each part is XORed with the hash starting at hash index 0, so every part restarts the
        // hash cycle. new String uses the platform default charset.
        String keyPartA = new String(
                xor(BaseEncoding.base16().decode(partA), signatureHash));

        String keyPartB = new String(
                xor(BaseEncoding.base16().decode(partB), signatureHash));

        // Part C is held as Base64 bytes rather than a hex string, and is decoded without line
        // wrapping.
        String keyPartC = new String(
                xor(Base64.decode(partC, Base64.NO_WRAP), signatureHash));

        return keyPartA + keyPartB + keyPartC;
    }

    /**
     * Get the SHA256 of the signature of the apk.
     * If the application is not signed with exactly one certificate, a SecurityException
     * is thrown.
     *
     * @param context context
     * @return byte array of signature hash
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static byte[] getSignatureSHA256(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            Signature[] signatures = packageInfo.signatures;

            // Exactly one signer is required. Zero or several signers make the method throw.
            if (signatures.length != 1) {
                throw new SecurityException("Lifelog is not signed");
            }

            MessageDigest sig = MessageDigest.getInstance("SHA256");
            sig.update(signatures[0].toByteArray());
            return sig.digest();
        } catch (PackageManager.NameNotFoundException |
                NoSuchAlgorithmException e) {
            // Lookup and digest failures are rethrown as unchecked SecurityException, which
            // getWeather does not catch.
            throw new SecurityException(e);
        }
    }

    /**
     * XOR encode, clear text will be the input when decoding
     * @param strBytes clear text in byte array
     * @param signatureBytes signatureHash
     * @return array of encoded bytes
     */
    private static byte[] xor(byte[] strBytes, byte[] signatureBytes) {
        // The output has the same length as the input, and the hash repeats cyclically. With a
        // 32-byte SHA-256 hash, input byte 33 uses hash byte 1. Applying xor twice with the same
        // hash restores the input, so the same method both encodes and decodes. An empty hash
        // throws ArithmeticException.
        byte[] resultBytes = new byte[strBytes.length];
        for (int i = 0; i < strBytes.length; i++) {
            resultBytes[i] = (byte) (strBytes[i] ^ signatureBytes[i % signatureBytes.length]);
        }
        return resultBytes;
    }

    /**
     * Parse Response from Accu Weather API.
     */
    private static class AccuweatherResponse {
        /**
         * Fields are filled by Gson through the annotated names. Those names must match the
         * service's JSON keys, while the Java field names can change freely.
         */
        @SerializedName("LocalObservationDateTime")
        private String mObservationTime;

        @SerializedName("WeatherIcon")
        private int mWeatherIconId;

        @SerializedName("MobileLink")
        private String mMobileLink;

        @SerializedName("Temperature")
        private AccuweatherTemperature mTemperature;
    }

    private static class AccuweatherTemperature {
        @SerializedName("Metric")
        private AccuweatherTemperatureValue accuweatherMetricTemperatureValue;
    }

    private static class AccuweatherTemperatureValue {
        /**
         * The temperature is read as a string and passed to Weather without conversion.
         */
        @SerializedName("Value")
        private String mValue;
    }

    private static class AccuweatherLocationResponse {
        /**
         * The location key that is later inserted into the current-conditions URL path.
         */
        @SerializedName("Key")
        private String mKey;
    }
}

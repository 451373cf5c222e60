/*
 * Describes one weather period, either filled by Gson from a sync response or built by one of two
 * constructors. The first constructor takes numeric times and levels directly. The second keeps
 * the times as strings and derives the rain, snow and cloud levels from a numeric type code. The
 * levels feed getWeatherStepSize for the falling pattern's speed, and the temperature text is
 * turned into Fahrenheit on demand.
 */
package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Weather implements Serializable {

    private static final long serialVersionUID = 1;

    @SerializedName("time")
    private String mStartTimeString;

    @SerializedName("endTime")
    private String mEndTimeString;

    @SerializedName("rainLevel")
    private int mRainLevel;

    @SerializedName("snowLevel")
    private int mSnowLevel;

    @SerializedName("cloudLevel")
    private int mCloudLevel;

    @SerializedName("temperature")
    private String mTemperature;

    @SerializedName("mobileLink")
    private String mMobileLink;

    /**
     * The long times are set only by the first constructor. The string constructor leaves them at
     * 0, and the first constructor in turn leaves the string times null.
     */
    private long mStartTime;

    private long mEndTime;

    /**
     * Set only by the first constructor or by setId; it is otherwise 0.
     */
    private int mId;

    public Weather(int id, long startTime, long endTime, int rainLevel, int snowLevel,
            int cloudLevel,
            String temperature, String link) {
        super();
        mId = id;
        mStartTime = startTime;
        mEndTime = endTime;
        mSnowLevel = snowLevel;
        mRainLevel = rainLevel;
        mCloudLevel = cloudLevel;
        mTemperature = temperature;
        mMobileLink = link;
    }

    /**
     * All three levels start at 0, and each case sets only the levels it names. For example, type
     * 19 gives snow 1, cloud 2 and rain 0.
     */
    public Weather(String startTime, String endTime, int type, String temperature, String link) {
        super();
        mStartTimeString = startTime;
        mEndTimeString = endTime;
        mTemperature = temperature;
        mMobileLink = link;
        // Across the cases, rain ranges 1 to 3, snow 1 to 2 and cloud 0 to 2. Several groups of
        // codes set identical values; 12, 13 and 40 all give rain 1 and cloud 2. Any code not
        // listed reaches default and gets 0 for all three, the same as the listed sun group.
        switch (type) {
            // Rain
            case 39:
                mRainLevel = 1;
                mCloudLevel = 1;
                break;
            case 12:
            case 13:
                mRainLevel = 1;
                mCloudLevel = 2;
                break;
            case 40:
                mRainLevel = 1;
                mCloudLevel = 2;
                break;
            case 14:
                mRainLevel = 1;
                mCloudLevel = 1;
                break;
            case 18:
                mRainLevel = 2;
                mCloudLevel = 2;
                break;
            case 26:
                mRainLevel = 2;
                mCloudLevel = 2;
                break;
            case 15:
            case 16:
                mRainLevel = 3;
                mCloudLevel = 2;
                break;
            case 41:
                mRainLevel = 3;
                mCloudLevel = 2;
                break;
            case 17:
                mRainLevel = 3;
                mCloudLevel = 1;
                break;
            case 42:
                mRainLevel = 3;
                mCloudLevel = 2;
                break;
            // Snow
            case 19:
            case 20:
                mSnowLevel = 1;
                mCloudLevel = 2;
                break;
            case 43:
                mSnowLevel = 1;
                mCloudLevel = 2;
                break;
            case 21:
                mSnowLevel = 1;
                mCloudLevel = 1;
                break;
            case 22:
            case 23:
            case 24:
            case 25:
                mSnowLevel = 2;
                mCloudLevel = 2;
                break;
            case 29:
                mSnowLevel = 2;
                mCloudLevel = 2;
                break;
            case 44:
                mSnowLevel = 2;
                mCloudLevel = 2;
                break;
            // Mostly cloudy
            case 6:
            case 7:
            case 8:
            case 38:
                mCloudLevel = 2;
                break;
            // Cloudy
            case 3:
            case 4:
            case 5:
            case 11:
            case 35:
            case 36:
            case 37:
                mCloudLevel = 1;
                break;
            // Sun
            case 1:
            case 2:
            case 33:
            case 34:
            case 9:
            case 10:
            case 30:
            case 31:
            case 32:
            case 27:
            case 28:
                mCloudLevel = 0;
                mSnowLevel = 0;
                mRainLevel = 0;
                break;
            default:
                // Sunny
                mCloudLevel = 0;
                mSnowLevel = 0;
                mRainLevel = 0;
                break;
        }
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getStartTime() {
        return mStartTimeString;
    }

    public String getEndTime() {
        return mEndTimeString;
    }

    public long getStartTimeLong() {
        return mStartTime;
    }

    public long getEndTimeLong() {
        return mEndTime;
    }

    public int getRainLevel() {
        return mRainLevel;
    }

    public int getSnowLevel() {
        return mSnowLevel;
    }

    public int getCloudLevel() {
        return mCloudLevel;
    }

    public String getMobileLink() {
        return mMobileLink;
    }

    /**
     * Pixels the rain or snow pattern moves down per animation tick.
     */
    public int getWeatherStepSize() {
        return getWeatherStepSize(mRainLevel, mSnowLevel);
    }

    /**
     * Rain falls faster than snow, heavier rain faster still: rain levels 1 to 3 give 4, 6 and 8,
     * snow levels 1 and 2 give 1 and 2, no rain or snow 1 (never 0, it divides the pattern height).
     */
    public static int getWeatherStepSize(int rainLevel, int snowLevel) {
        // When rain and snow are both above 0, rain decides because this branch returns first.
        // Rain 1 with snow 2 gives 4.
        if (rainLevel > 0) {
            return 2 * (rainLevel + 1);
        }
        return Math.max(snowLevel, 1);
    }

    public String getTemperature() {
        return mTemperature;
    }

    /**
     * Returns the stored text unchanged, exactly like getTemperature, with no conversion.
     */
    public String getTemperatureInCelsius() {
        return mTemperature;
    }

    /**
     * The stored Celsius temperature (text, possibly ending in the Celsius sign) in whole degrees
     * Fahrenheit, e.g. "20" gives "68 \u2109"; null when there is no readable temperature.
     */
    public String getTemperatureInFahrenheit() {
        if (mTemperature == null) {
            return null;
        }
        try {
            // The Celsius sign and surrounding whitespace are stripped before parsing. For
            // example, "-3.5 ℃" becomes -3.5, then -3.5 * 9 / 5 + 32 = 25.7, which Math.round
            // turns into 26.
            float celsius = Float.parseFloat(mTemperature.replace("\u2103", "").trim());
            return Math.round(celsius * 9 / 5 + 32f) + " \u2109";
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // The id and the long times are left out; only the string times appear.
        return " Start:" + mStartTimeString
                + " End:"
                + mEndTimeString
                + " Temperature: "
                + mTemperature
                + " Rainlevel: " + mRainLevel
                + " Snowlevel: " + mSnowLevel
                + " Cloudlevel: " + mCloudLevel
                + " Mobile link: " + mMobileLink;
    }

}

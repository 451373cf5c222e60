/*
 * Represents one weather span on a timeline, with its levels and link. The temperature is parsed
 * once from text into Celsius degrees, and the two temperature getters format it rounded as
 * Celsius or Fahrenheit. Only the end time can change after construction, through setToTime.
 */
package com.velnenor.lifelog.model;

public class WeatherItem {

    private final long mFromTime;

    private long mToTime;

    private final int mCloudLevel;

    private final int mRainLevel;

    private final int mSnowLevel;

    private final float mTemperature;

    private final String mMobileLink;

    public WeatherItem(long fromTime, long toTime, int cloudLevel, int rainLevel, int snowLevel,
            String temperature, String mobileLink) {
        mFromTime = fromTime;
        mToTime = toTime;
        mCloudLevel = cloudLevel;
        mRainLevel = rainLevel;
        mSnowLevel = snowLevel;
        mTemperature = getTemperatureValue(temperature);
        mMobileLink = mobileLink;
    }

    public int getCloudLevel() {
        return mCloudLevel;
    }

    public int getRainLevel() {
        return mRainLevel;
    }

    public int getSnowLevel() {
        return mSnowLevel;
    }

    public String getTemperatureInCelsius() {
        return Math.round(mTemperature) + " \u2103";
    }

    /**
     * Null or unparseable text gives 0, so such an item shows "0 ℃" and "32 ℉".
     */
    private float getTemperatureValue(String temperature) {
        float celsiusValue = 0;
        if (temperature != null) {
            String temp = temperature;
            temp = temp.replace("\u2103", "");
            try {
                celsiusValue = Float.valueOf(temp);
            } catch (NumberFormatException e) {
            }
        }
        return celsiusValue;
    }

    public String getTemperatureInFahrenheit() {
        // For example, 21.6 gives 9 * 21.6 / 5 + 32 = 70.88, shown as "71 ℉".
        float fahrenheitValue = (9 * mTemperature) / 5 + 32;
        return Math.round(fahrenheitValue) + " \u2109";
    }

    public String getMobileLink() {
        return mMobileLink;
    }

    public long getFromTime() {
        return mFromTime;
    }

    public long getToTime() {
        return mToTime;
    }

    public void setToTime(long time) {
        mToTime = time;
    }
}

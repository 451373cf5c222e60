/*
 * Describes a weather background item for a time span: cloud, rain and snow levels, a temperature,
 * a link, and how many pixels its pattern moves each step. The first constructor derives the icon
 * and step size from the rain and snow levels and parses the temperature text. The second takes
 * the icon and step size directly. The temperature is held in Celsius and converted to Fahrenheit
 * only on request.
 */
package com.velnenor.lifelog.model;

import com.velnenor.lifelog.utils.VideoGameIcons;

public class VideoGameWeatherItem extends VideoGameBackgroundItem {

    private final int mCloudLevel;
    private final int mRainLevel;
    private final int mSnowLevel;
    private final float mTemperature;
    private final String mMobileLink;
    private final int mPixelsPerStep;

    public VideoGameWeatherItem(long fromTime, long toTime, int cloudLevel, int rainLevel,
            int snowLevel, String temperature, String mobileLink) {
        // Rain and snow levels alone pick the icon; the cloud level does not affect it.
        super(fromTime, toTime, VideoGameIcons.getWeatherIcon(rainLevel, snowLevel), 1.0);
        mCloudLevel = cloudLevel;
        mRainLevel = rainLevel;
        mSnowLevel = snowLevel;
        // Null or unparsable text becomes 0, so "12.5℃" gives 12.5 but "n/a" gives 0.
        mTemperature = getTemperatureValue(temperature);
        mMobileLink = mobileLink;
        mPixelsPerStep = Weather.getWeatherStepSize(rainLevel, snowLevel);
    }

    /**
     * The rain or snow pattern given by its icon, scrolled pixelsPerStep pixels each animation
     * tick; the levels and temperature are not known on this path (0).
     */
    public VideoGameWeatherItem(int icon, long fromTime, long toTime, int cloudLevel,
            int pixelsPerStep, String mobileLink) {
        super(fromTime, toTime, icon, 1.0);
        mCloudLevel = cloudLevel;
        mRainLevel = 0;
        mSnowLevel = 0;
        mTemperature = 0;
        mMobileLink = mobileLink;
        mPixelsPerStep = pixelsPerStep;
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
        // Rounds to the nearest whole degree, with halves rounded up: 12.5 gives 13 and -12.5
        // gives -12.
        return Math.round(mTemperature) + " \u2103";
    }

    public String getTemperatureInFahrenheit() {
        // Converts with F = C × 9/5 + 32 in float before rounding, e.g. 12.5 gives 54.5, which
        // rounds to 55.
        return Math.round(mTemperature * 9 / 5 + 32f) + " \u2109";
    }

    public int getPixelsPerStep() {
        return mPixelsPerStep;
    }

    public String getMobileLink() {
        return mMobileLink;
    }

    private float getTemperatureValue(String temperature) {
        if (temperature != null) {
            // Only the Celsius sign is stripped; whatever remains must be text that Float.valueOf
            // accepts, or the result is 0.
            String tempValue = temperature.replace("\u2103", "");
            try {
                return Float.valueOf(tempValue);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

}

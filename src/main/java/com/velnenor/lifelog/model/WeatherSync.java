/*
 * Maps one page of a weather sync response through Gson: the weather entries plus a nextPage value
 * returned as received.
 */
package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;

public class WeatherSync {

    @SerializedName("nextPage")
    private String mNextPage;

    @SerializedName("weather")
    private Weather[] mWeather;

    public Weather[] getWeather() {
        // Returns a shallow copy of the array, so the Weather entries themselves are shared with
        // this object.
        return mWeather.clone();
    }

    public String getNextPage() {
        return mNextPage;
    }
}

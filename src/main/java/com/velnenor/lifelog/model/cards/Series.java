/*
 * Holds one chart series: Gson fills the label, while parseStyle reads the "style" field from the
 * raw JSON object, because that field may be an object or a plain string. getLegendColor then
 * turns whatever style was stored into a color.
 */
package com.velnenor.lifelog.model.cards;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.ActivityType;

public class Series {
    private static final String STYLE = "style";
    private static final String LABEL = "label";
    @SerializedName(LABEL)
    private String mLabel;
    private String mTypeColor;
    private SeriesStyle mStyle;

    /**
     * A style object becomes a SeriesStyle, an array is only logged and stores nothing, and any
     * other value is kept as text in mTypeColor.
     */
    public void parseStyle(Gson gson, JsonObject jsonSeries) {
        JsonElement jsonElement = jsonSeries.get(STYLE);
        if (jsonElement.isJsonObject()) {
            mStyle = gson.fromJson(jsonElement, SeriesStyle.class);
        } else if (jsonElement.isJsonArray()) {
            Logger.d("style field should not be array");
        } else {
            mTypeColor = jsonElement.isJsonPrimitive() ? jsonElement.getAsString() : jsonElement.toString();
        }
    }

    /**
     * mStyle, when present, wins over mTypeColor; within it the fill color comes before inherit,
     * and empty values fall through to OTHER's primary color.
     */
    public int getLegendColor() {
        int color;
        if (mStyle == null && mTypeColor == null) {
            color = ActivityType.OTHER.getPrimaryColor();
        } else if (mStyle == null) {
            color = getColor(mTypeColor);
        } else if (!TextUtils.isEmpty(mStyle.getFillColor())) {
            color = getColor(mStyle.getFillColor());
        } else if (!TextUtils.isEmpty(mStyle.getInherit())) {
            color = getColor(mStyle.getInherit());
        } else {
            color = ActivityType.OTHER.getPrimaryColor();
        }
        return color;
    }

    /**
     * Tries the string as a color such as "#FF0000"; if Color.parseColor rejects it, the string is
     * looked up as an activity type name instead.
     */
    private int getColor(String color) {
        int resultColor;
        try {
            resultColor = Color.parseColor(color);
        } catch (IllegalArgumentException ignored) {
            resultColor = ActivityType.getActivityType(color).getPrimaryColor();
        }
        return resultColor;
    }

    public String getLabel() {
        return mLabel;
    }
}

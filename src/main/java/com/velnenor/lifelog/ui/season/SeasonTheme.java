/*
 * Maps a drawable resource id to a seasonal variant and names a weather effect.
 */
package com.velnenor.lifelog.ui.season;

public interface SeasonTheme {

    int getResId(int reserId);

    WeatherType getWeatherType();
}

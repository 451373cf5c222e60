/*
 * Weather effect a season theme asks for: none or snow.
 */
package com.velnenor.lifelog.ui.season;

public enum WeatherType {
    NONE, SNOW
}

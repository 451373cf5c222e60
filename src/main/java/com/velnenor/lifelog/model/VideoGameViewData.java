/*
 * Collects the items, weather items and background (tree) items for one time window, which is
 * fixed at construction. Each list starts empty and grows through the add methods, and only the
 * item list can be cleared.
 */
package com.velnenor.lifelog.model;

import java.util.ArrayList;
import java.util.List;

public class VideoGameViewData {

    private final List<VideoGameItem> mItems;
    private final List<VideoGameWeatherItem> mWeather;
    private final List<VideoGameBackgroundItem> mTrees;

    private final long mStartTime;
    private final long mEndTime;

    public VideoGameViewData(long startTime, long endTime) {
        mItems = new ArrayList<>();
        mWeather = new ArrayList<>();
        mTrees = new ArrayList<>();
        mStartTime = startTime;
        mEndTime = endTime;
    }

    /**
     * Returns the live list, so callers see later additions and clearItems, and their own edits
     * change this object.
     */
    public List<VideoGameItem> getItems() {
        return mItems;
    }

    /**
     * addAll appends in the given order and keeps duplicates; a null list throws
     * NullPointerException.
     */
    public void addItems(List<VideoGameItem> items) {
        this.mItems.addAll(items);
    }

    public void clearItems() {
        mItems.clear();
    }

    public List<VideoGameWeatherItem> getWeatherItems() {
        return mWeather;
    }

    public void addWeatherItem(VideoGameWeatherItem weatherItem) {
        mWeather.add(weatherItem);
    }

    public void addWeatherItems(List<VideoGameWeatherItem> weatherItems) {
        mWeather.addAll(weatherItems);
    }

    public List<VideoGameBackgroundItem> getTreeItems() {
        return mTrees;
    }

    public void addTreeItems(List<VideoGameBackgroundItem> trees) {
        mTrees.addAll(trees);
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

}

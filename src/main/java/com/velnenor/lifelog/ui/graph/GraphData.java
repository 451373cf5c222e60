/*
 * Mutable container for one graph's data: app, activity, track and sleep-session lists, an array
 * of blocks, min/max records, a goal threshold and running pace totals. Copy behaviour differs by
 * member. The track and app lists are returned live, physical activities are returned as a fresh
 * list, and blocks can be read as a shallow clone or as a deep copy through Block.copy.
 */
package com.velnenor.lifelog.ui.graph;

import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.Track;
import com.velnenor.lifelog.model.Block;
import com.velnenor.lifelog.utils.PaceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphData {

    /**
     * Both fields start at -1 until a caller fills them in.
     */
    public static class MinMaxObject {
        public float value = -1;
        public long timestamp = -1;

    }

    public enum MinMaxType {
        HIGHEST_VALUE,
        LOWEST_VALUE,
        LONGEST_DISTANCE,
        SHORTEST_DISTANCE
    }

    private final List<ApplicationData> mAppList = new ArrayList<>();

    private final List<ActivityData> mPhysicalActivitiesList =
            new ArrayList<>();

    private final List<Track> mTracks = new ArrayList<>();

    /**
     * Starts empty, so getBlockCount returns 0 and both copies return empty arrays until
     * initialBlocks or setBlocks is called.
     */
    private Block[] mBlocks = {};

    private final Map<MinMaxType, MinMaxObject> mMinMaxMap = new HashMap<>();

    private boolean mSpotifyHintEnabled;

    private int mGoalValue;

    private int mActiveBlocks;

    /**
     * Running totals fed by addPaceSegment; nothing in this class resets them.
     */
    private float mPaceDistance;

    private float mPaceDuration;

    public boolean mIsLandingFragment = false;

    public final List<SleepSession> mSleepSessionList = new ArrayList<>();

    /**
     * Default constructor.
     */
    public GraphData() {
        // Pre-filling all four types means getMinMaxMap().get never returns null for a MinMaxType.
        getMinMaxMap().put(MinMaxType.HIGHEST_VALUE, new MinMaxObject());
        getMinMaxMap().put(MinMaxType.LOWEST_VALUE, new MinMaxObject());
        getMinMaxMap().put(MinMaxType.LONGEST_DISTANCE, new MinMaxObject());
        getMinMaxMap().put(MinMaxType.SHORTEST_DISTANCE, new MinMaxObject());
    }

    /**
     * Gets track data list.
     *
     * @return List of track data.
     */
    public List<Track> getTracks() {
        return mTracks;
    }

    /**
     * Gets app data list.
     *
     * @return List of app data.
     */
    public List<ApplicationData> getApps() {
        return mAppList;
    }

    /**
     * Gets physical activity data list.
     *
     * @return List of physical activity data.
     */
    public List<ActivityData> getPhysicalActivities() {
        // Returns a new list each call, so callers can't change the stored activities through it.
        return new ArrayList<>(mPhysicalActivitiesList);
    }

    /**
     * Sets physical activity data list.
     *
     * @param physicalActivities List of physical activity data.
     */
    public void setPhysicalActivities(List<ActivityData>
            physicalActivities) {
        // Replaces the contents while keeping the same list object.
        mPhysicalActivitiesList.clear();
        mPhysicalActivitiesList.addAll(physicalActivities);
    }

    /**
     * Adds a pace segment.
     * For calculation of average pace
     * @param paceDistance for this segment
     * @param paceDuration for this segment
     */
    public void addPaceSegment(float paceDistance, float paceDuration){
        mPaceDistance += paceDistance;
        mPaceDuration += paceDuration;
    }

    /**
     * Calculates the average pace over all added segments.
     * @return average pace for all segments.
     */
    public float getPace(){
        // Pace comes from the summed totals, not from averaging per-segment paces. For example,
        // segments (distance 1, duration 300) and (3, 1200) pass 1500 and 4 to calculatePace.
        return PaceUtil.calculatePace(mPaceDuration, mPaceDistance);
    }

    public void setIsLandingFragment(boolean isLandingFragment) {
        mIsLandingFragment = isLandingFragment;
    }

    public boolean isLandingFragment() {
        return mIsLandingFragment;
    }

    public Map<MinMaxType, MinMaxObject> getMinMaxMap() {
        return mMinMaxMap;
    }

    public int getActiveBlocks() {
        return mActiveBlocks;
    }

    public void setActiveBlocks(int mActiveBlocks) {
        this.mActiveBlocks = mActiveBlocks;
    }

    public Block[] getBlocksClone() {
        // Shallow: the new array shares the same Block objects.
        return mBlocks.clone();
    }

    public Block[] getBlocksCopy() {
        Block[] blocks = new Block[mBlocks.length];
        for (int i =0; i < mBlocks.length;i++) {
            // Deep copy that calls copy on every slot, so every slot must be filled; initialBlocks
            // alone leaves them null.
            blocks[i] = mBlocks[i].copy();
        }
        return blocks;
    }

    public Block getBlock(int blockPosition) {
        // No range check here, unlike setBlockValues.
        return mBlocks[blockPosition];
    }

    public int getBlockCount() {
        return mBlocks.length;
    }

    public void setBlockValues(Block block, int blockNumber) {
        // Out-of-range positions are ignored silently.
        if (blockNumber >= 0 && blockNumber < mBlocks.length) {
            mBlocks[blockNumber] = block;
        }
    }

    public void initialBlocks(int initialSize) {
        // Discards existing blocks and leaves every slot null.
        mBlocks = new Block[initialSize];
    }

    public void setBlocks(Block[] newBlocks) {
        // A null array keeps the current blocks. The clone stops later writes to the caller's
        // array from showing up here.
        if (newBlocks != null) {
            mBlocks = newBlocks.clone();
        }
    }

    /**
     * Stores the value that getGoalValue returns.
     */
    public void setThresholdValue(int goalValue) {
        mGoalValue = goalValue;
    }

    public int getGoalValue() {
        return mGoalValue;
    }

    public void setSpotifyHintEnabled(boolean spotifyHintEnabled) {
        mSpotifyHintEnabled = spotifyHintEnabled;
    }

    public boolean isSpotifyHintEnabled() {
        return mSpotifyHintEnabled;
    }

}

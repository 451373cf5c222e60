/*
 * Holds mutable totals for one slot of time (value, start, duration, distance, calories, steps,
 * floors) together with sleep counters and lists of heart-rate, weight and stress samples. Sleep
 * counters grow through addSleepState or are replaced by their setters, and the sample lists only
 * grow through the add methods. List getters return new copies and copy() duplicates the whole
 * block, so callers can change what they get without touching this block's lists, though the
 * sample objects themselves are shared.
 */
package com.velnenor.lifelog.model;

import com.velnenor.lifelog.model.weight.WeightData;

import java.util.ArrayList;
import java.util.List;

/**
 * A block is a unit of time during a day which is used as grouping for different types of data.
 */
public class Block {
    //The value of this block, containing some specific unit
    private float mValue;
    // The time for when this block start
    private long mTime;
    // The duration of the block.
    private long mDuration;
    // The covered distance
    private float mDistance;
    // The burned calories
    private float mCalories;
    // Number of steps
    private float mSteps;
    // Number of floors
    private int mFloorsElevated;
    // Accumulated sleep states
    private int mLightSleep;
    /**
     * These counters, like mLightSleep, add up across addSleepState calls; mManualSleep and
     * mAutoSleep have no setters, so they change only there or through copy().
     */
    private int mDeepSleep;
    private int mManualSleep;
    private int mAutoSleep;
    private int mAwake;
    /**
     * The lists start empty, are only appended to, and are never handed out directly.
     */
    private final List<HeartRateData> mHeartRateData = new ArrayList<>();

    private final List<WeightData> mWeightData = new ArrayList<>();

    private final List<StressData> mStressData = new ArrayList<>();

    /**
     * Only value and time are set; every other number starts at 0 and every list empty.
     */
    public Block(float value, long time) {
        mValue = value;
        mTime = time;
    }

    public float getValue() {
        return mValue;
    }

    public void setValue(float value) {
        mValue = value;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public float getDistance() {
        return mDistance;
    }

    public void setDistance(float distance) {
        mDistance = distance;
    }

    public float getCalories() {
        return mCalories;
    }

    public void setCalories(float calories) {
        mCalories = calories;
    }

    public float getSteps() {
        return mSteps;
    }



    public void setSteps(float steps) {
        mSteps = steps;
    }

    public int getFloorsElevated() {
        return mFloorsElevated;
    }

    public void setFloorsElevated(int floorsElevated) {
        mFloorsElevated = floorsElevated;
    }

    public int getLightSleep() {
        return mLightSleep;
    }

    public int getDeepSleep() {
        return mDeepSleep;
    }

    public int getManualSleep() {
        return mManualSleep;
    }

    public int getAutoSleep() {
        return mAutoSleep;
    }

    public int getAwake() {
        return mAwake;
    }

    /**
     * A fresh ArrayList on each call, so adding to or clearing the result leaves the block
     * unchanged; the elements are the same instances.
     */
    public List<HeartRateData> getHeartRateData() {
        return new ArrayList<>(mHeartRateData);
    }

    public List<WeightData> getWeighData() {
        return new ArrayList<>(mWeightData);
    }

    public List<StressData> getStressData() {
        return new ArrayList<>(mStressData);
    }
    /**
     * Adds to the current counts instead of replacing them: starting from 0, two calls with
     * lightSleep 10 leave mLightSleep at 20.
     */
    public void addSleepState(int lightSleep, int deepSleep, int awake, int manualSleep, int autoSleep) {
        mLightSleep += lightSleep; mDeepSleep += deepSleep; mAwake += awake;
        mManualSleep += manualSleep; mAutoSleep += autoSleep;
    }

    public void addHeartRateData(HeartRateData heartRateData) {
        mHeartRateData.add(heartRateData);
    }

    public void addWeightData(WeightData weightData) {
        mWeightData.add(weightData);
    }

    public void addStressData(StressData stressData) {
        mStressData.add(stressData);
    }


    /**
     * Overwrites the count, unlike addSleepState; only light, deep and awake have setters.
     */
    public void setLightSleep(int lightSleep) {
        mLightSleep = lightSleep;
    }

    public void setDeepSleep(int deepSleep) {
        mDeepSleep = deepSleep;
    }

    public void setAwake(int awake) {
        mAwake = awake;
    }

    /**
     * Copies every field; the new lists hold the same sample objects, so the copy's lists can
     * change independently while the samples stay shared.
     */
    public Block copy() {
        Block block = new Block(mValue, mTime);
        block.mCalories = mCalories;
        block.mDistance = mDistance;
        block.mDuration = mDuration;
        block.mLightSleep = mLightSleep;
        block.mDeepSleep = mDeepSleep;
        block.mManualSleep = mManualSleep;
        block.mAutoSleep = mAutoSleep;
        block.mAwake = mAwake;
        block.mSteps = mSteps;
        block.mFloorsElevated = mFloorsElevated;
        block.mHeartRateData.addAll(mHeartRateData);
        block.mWeightData.addAll(mWeightData);
        block.mStressData.addAll(mStressData);
        return block;
    }
}

/*
 * Holds the arrays of activity records for each category of a response, filled by Gson from the
 * JSON keys named in the annotations. Arrays cross the class boundary only as copies: the
 * constructor clones its inputs and each getter clones its field, so a caller cannot swap elements
 * in the stored arrays through an array it passed in or got back.
 */
package com.velnenor.lifelog.model;

import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;

public class ActivityDataResponse {
    @SerializedName("application")
    private ApplicationData[] mApplicationData;

    @SerializedName("physical")
    private PhysicalData[] mPhysicalData;

    @SerializedName("music")
    private MusicData[] mMusicData;

    /**
     * The motion category reuses the physical data type under its own JSON key.
     */
    @SerializedName("motion")
    private PhysicalData[] mMotionData;

    @SerializedName("sleep")
    private SleepData[] mSleepData;

    @SerializedName("photo")
    private PhotoData[] mPhotoData;

    /**
     * Every argument is cloned, so none may be null; photo data has no parameter and stays null
     * when the object is built this way, which its getter reports as an empty array.
     */
    public ActivityDataResponse(ApplicationData[] applicationData,
                                PhysicalData[] physicalData,
                                MusicData[] musicData,
                                PhysicalData[] motionData,
                                SleepData[] sleepData) {

        mApplicationData = applicationData.clone();
        mPhysicalData = physicalData.clone();
        mMusicData = musicData.clone();
        mMotionData = motionData.clone();
        mSleepData = sleepData.clone();
    }

    public ApplicationData[] getApplicationData() {
        // A category missing from the JSON leaves its field null, and the caller then gets a new
        // empty array instead of null.
        return (mApplicationData == null) ? new ApplicationData[0] : mApplicationData.clone();
    }

    public PhysicalData[] getPhysicalData() {
        return (mPhysicalData == null) ? new PhysicalData[0] : mPhysicalData.clone();
    }

    public MusicData[] getMusicData() {
        return (mMusicData == null) ? new MusicData[0] : mMusicData.clone();
    }

    public PhysicalData[] getMotionData() {
        return (mMotionData == null) ? new PhysicalData[0] : mMotionData.clone();
    }

    public SleepData[] getSleepData() {
        return (mSleepData == null) ? new SleepData[0] : mSleepData.clone();
    }

    public PhotoData[] getPhotoData() {
        return (mPhotoData == null) ? new PhotoData[0] : mPhotoData.clone();
    }

}

/*
 * Value object serialised with Gson. The SerializedName annotations fix the JSON keys, so renaming
 * a field keeps the stored format, while changing a key string breaks reading rows already stored.
 * Both factories copy category, action, label, value and data from an Event. A user event takes
 * the caller's time and has no heartbeat; a heartbeat takes its reported time from the
 * HeartbeatEvent and stores the heartbeat's enum name.
 */
package com.velnenor.lifelog.activityengine.analytics.sony;

import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.HeartbeatEvent;
import com.velnenor.lifelog.activityengine.analytics.Screen;

/**
 * One analytics event of a {@link SonyEventList}: a user event or a heartbeat, with the time it was
 * reported and the screen shown then. It is stored as JSON in the usage and heartbeat logs until
 * it is uploaded.
 */
public class SonyEvent {

    /**
     * These strings go under the type key and tell the two kinds apart in a report.
     */
    static final String TYPE_EVENT = "event";
    static final String TYPE_HEARTBEAT = "heartbeat";

    @SerializedName("type")
    private final String mType;
    @SerializedName("timestamp")
    private final long mTimestamp;
    @SerializedName("screen")
    private final String mScreen;
    @SerializedName("category")
    private final String mCategory;
    @SerializedName("action")
    private final String mAction;
    @SerializedName("label")
    private final String mLabel;
    @SerializedName("value")
    private final String mValue;
    @SerializedName("data")
    private final String mData;
    @SerializedName("heartbeat")
    private final String mHeartbeat;

    /**
     * The screen is stored by its enum name, or as null when none was set. event must not be null,
     * because its getters are called directly.
     */
    private SonyEvent(String type, long timestamp, Screen screen, Event event, String heartbeat) {
        mType = type;
        mTimestamp = timestamp;
        mScreen = screen != null ? screen.name() : null;
        mCategory = event.getCategory();
        mAction = event.getAction();
        mLabel = event.getLabel();
        mValue = event.getValue();
        mData = event.getData();
        mHeartbeat = heartbeat;
    }

    /**
     * @param event the user event
     * @param screen the screen shown when it was reported, or null
     * @param timestamp when it was reported, in epoch milliseconds
     */
    static SonyEvent fromEvent(Event event, Screen screen, long timestamp) {
        return new SonyEvent(TYPE_EVENT, timestamp, screen, event, null);
    }

    static SonyEvent fromHeartbeat(HeartbeatEvent heartbeatEvent, Screen screen) {
        // getHeartbeat() is dereferenced directly, so the HeartbeatEvent must carry a heartbeat or
        // this throws NullPointerException.
        return new SonyEvent(TYPE_HEARTBEAT, heartbeatEvent.getReported(), screen,
                heartbeatEvent.getEvent(), heartbeatEvent.getHeartbeat().name());
    }

    public String getType() {
        return mType;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getScreen() {
        return mScreen;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getAction() {
        return mAction;
    }

    public String getLabel() {
        return mLabel;
    }
}

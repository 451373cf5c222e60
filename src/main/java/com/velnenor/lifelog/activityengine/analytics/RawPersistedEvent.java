package com.velnenor.lifelog.activityengine.analytics;

import android.util.Log;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding an Event ready for persistence. The GA Usage is expected to accompany the event.
 * An event ready for persistence is a UsageEvent with extended data.
 * Persistence methods have to access info from {@link UsageEvent} to persist details about events as well as
 * when they were reported.
 */
public class RawPersistedEvent implements UsageEvent {

    /**
     * All accessors delegate here. The persisted form is exactly the four event fields plus the
     * reported time.
     */
    private final UsageEvent mUsageEvent;

    /**
     * Creates a raw cd event object, ready for persistence and carrying details to
     * reconstruct as an {@link Event}.
     *
     * @param category an event category
     * @param action   an event action
     * @param label    an event label
     * @param data     data
     * @param reported time of report
     * @param usage    an event Usage Type
     */
    public RawPersistedEvent(Usage usage, String category, String action, String label, String data, long reported) {
        // Rebuilds the wrapped usage event. The reported argument keeps the original time rather
        // than the current time.
        Event event = EventFactory.createEvent(category, action, label, data);
        mUsageEvent = EventFactory.createRawUsageEvent(usage, event, reported);
    }

    /**
     * Creates a usage event raw persisted in JSON object format
     *
     * @param usageEvent the usage event
     */
    public RawPersistedEvent(UsageEvent usageEvent) {
        mUsageEvent = usageEvent;
    }

    /**
     * The event key names, some which will be used to persist raw events
     */
    private enum EventKey {
        CATEGORY,
        ACTION,
        LABEL,
        DATA,
        LAST_REPORT
    }

    /**
     * Get Raw persisted event from string.
     *
     * @param eventData the raw persisted event
     * @param usage     the Usage type
     * @return the event, or null if it could not be parsed
     */
    public static RawPersistedEvent fromString(String eventData, Usage usage) {
        // All five keys are required. A missing key, a wrong type or malformed JSON is logged and
        // yields null, which loadPersistedEvents skips.
        RawPersistedEvent persistedEvent;
        try {
            JSONObject jsonEvent = new JSONObject(eventData);
            String action = jsonEvent.getString(EventKey.ACTION.name());
            String label = jsonEvent.getString(EventKey.LABEL.name());
            String category = jsonEvent.getString(EventKey.CATEGORY.name());
            String data = jsonEvent.getString(EventKey.DATA.name());
            long lastReport = jsonEvent.getLong(EventKey.LAST_REPORT.name());
            persistedEvent = new RawPersistedEvent(usage, category, action, label, data, lastReport);
        } catch (Exception exception) {
            Log.e("Lifelog", "Error when trying to create event from string " + eventData + " for usage " + usage + " : " + exception.getMessage());
            persistedEvent = null;
        }
        return persistedEvent;
    }

    /**
     * Creates a JSON objects holding the event key and its values
     *
     * @return JSON object
     */
    public JSONObject toJSONObject() {
        // If a put fails, the partly filled object is still returned. fromString rejects it,
        // because at least one key is then missing.
        JSONObject eventJSONObject = new JSONObject();
        try {
            // Keys are written as the enum constant names, which is what fromString reads back.
            for (EventKey key : EventKey.values()) {
                switch (key) {
                    case ACTION:
                        eventJSONObject.put(key.name(), getEvent().getAction());
                        break;
                    case CATEGORY:
                        eventJSONObject.put(key.name(), getEvent().getCategory());
                        break;
                    case LABEL:
                        eventJSONObject.put(key.name(), getEvent().getLabel());
                        break;
                    case DATA:
                        eventJSONObject.put(key.name(), getEvent().getData());
                        break;
                    case LAST_REPORT:
                        eventJSONObject.put(key.name(), getReported());
                        break;
                }
            }
        } catch (JSONException exception) {
            Log.e("Lifelog", "Error when trying to create JSONObject from event " + this.toString() + " : " + exception.getMessage());
        }
        return eventJSONObject;
    }

    @Override
    public String toString() {
        // The identity shown is the event's hashCode, the same value SharedUsageTracker uses as
        // the storage key.
        Date date = new Date(getReported());
        DateFormat dateFormatter = DateFormat.getDateTimeInstance();
        return "PersistedEvent : LastReport " + getReported() + "  ( "
                + dateFormatter.format(date) + " ) Event : " + mUsageEvent.getEvent().toString()
                + " identity : " + mUsageEvent.getEvent().hashCode();
    }

    @Override
    public Usage getUsage() {
        return mUsageEvent.getUsage();
    }

    @Override
    public Event getEvent() {
        return mUsageEvent.getEvent();
    }

    @Override
    public long getReported() {
        return mUsageEvent.getReported();
    }
}

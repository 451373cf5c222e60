/*
 * Wraps a usage event so it can be written to and rebuilt from a JSON string. toJSONObject stores
 * category, action, label, data and last-report time under the names of the private key enum.
 * fromString reads the same five keys back and builds the inner event through the event factory.
 * All accessors delegate to the wrapped usage event.
 */
package com.velnenor.lifelog.logger.analytics;

import android.util.Log;

import com.velnenor.lifelog.logger.debug.Config;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RawPersistedEvent implements UsageEvent {

    private final UsageEvent mUsageEvent;

    /**
     * Rebuilds the event from its parts and attaches the usage and the time it was last reported.
     */
    public RawPersistedEvent(Usage usage, String category, String action, String label,
                                String type, long reportedTime) {
        Event event = EventFactory.createEvent(category, action, label, type);
        mUsageEvent = EventFactory.createRawUsageEvent(usage, event, reportedTime);
    }

    public RawPersistedEvent(UsageEvent usageEvent) {
        mUsageEvent = usageEvent;
    }

    /**
     * Returns null instead of throwing when the string is not JSON or any of the five keys is
     * missing, so callers must check the result; the failure is only logged.
     */
    public static RawPersistedEvent fromString(String eventInfo, Usage usage) {
        JSONObject jsonObject;
        RawPersistedEvent ev = null;
        try {
            jsonObject = new JSONObject(eventInfo);
            String action = jsonObject.getString(EventKey.ACTION.name());
            String label = jsonObject.getString(EventKey.LABEL.name());
            String category = jsonObject.getString(EventKey.CATEGORY.name());
            String type = jsonObject.getString(EventKey.DATA.name());
            // getLong also fails when the stored value cannot be read as a number, which lands in
            // the same catch.
            long reported = jsonObject.getLong(EventKey.LAST_REPORT.name());
            ev = new RawPersistedEvent(usage, category, action, label, type, reported);
        } catch (Exception e) {
            Log.e("Lifelog", "Error when trying to create event from string " + eventInfo
                    + " for usage " + usage
                    + " : " + e.getMessage());
        }
        return ev;
    }

    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();
        try {
            // Iterating the key enum keeps the written keys in step with those that fromString
            // reads.
            for (EventKey key : EventKey.values()) {
                switch (key) {
                    case ACTION:
                        result.put(key.name(), getEvent().getAction());
                        break;
                    case LABEL:
                        result.put(key.name(), getEvent().getLabel());
                        break;
                    case CATEGORY:
                        result.put(key.name(), getEvent().getCategory());
                        break;
                    case DATA:
                        result.put(key.name(), getEvent().getData());
                        break;
                    case LAST_REPORT:
                        result.put(key.name(), getReported());
                        break;
                    // Reached only by a key added without a case here; debug builds throw so the
                    // gap shows up, and other builds leave that key out of the JSON.
                    default:
                        if (Config.IS_DEBUG_FLAVOR) {
                            throw new RuntimeException("Event key is missing! : " + key);
                        }
                }
            }
        } catch (JSONException e) {
            // On failure the partly filled object is still returned.
            Log.e("Lifelog", "Error when trying to create JSONObject from event " + toString() + " : " + e.getMessage());
        }

        return result;
    }

    @Override
    public String toString() {
        Date date = new Date(getReported());
        date.setTime(System.currentTimeMillis());
        DateFormat df = DateFormat.getDateTimeInstance();
        return "PersistedEvent : LastReport " + getReported()
                + "  ( " + df.format(date) + " ) Event : "
                + mUsageEvent.getEvent().toString()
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

    private enum EventKey {
        CATEGORY, ACTION, LABEL, DATA, LAST_REPORT
    }
}

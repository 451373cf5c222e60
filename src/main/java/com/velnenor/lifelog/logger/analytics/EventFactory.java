/*
 * Builds immutable analytics events: each factory turns its enum arguments into strings through
 * name(), or an EventLabel's title(), and passes them to RawEvent, whose constructor rejects null
 * strings and stores the int value as decimal text. Usage events wrap such an event with a Usage
 * and a millisecond timestamp in RawUsageEvent. Exception events go through getExceptionString and
 * appendStackTrace, which build an action text of class name, message and stack frames held near
 * MAX_EVENT_ACTION_BYTE_SIZE bytes, plus a hash of that text for the label. All methods are static
 * and share only constants.
 */
package com.velnenor.lifelog.logger.analytics;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.engine.model.SessionContent;
import com.velnenor.lifelog.logger.debug.logging.Logger;
import com.velnenor.lifelog.logger.location.LocationProviderType;
import com.velnenor.lifelog.logger.util.CharacterSetUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EventFactory {

    private static final String ERROR_MSG_EXCEPTION = "Failed to generate stacktrace ";

    private static final String EMPTY_STRING = "";

    private static final String HASH_VERSION = "0";

    private static final Charset UTF8 = CharacterSetUtils.getUTF8CharSet();

    /**
     * Measures UTF-8 bytes, not characters, so 250 two-byte characters already make 500 bytes. The
     * comparison is strict: exactly 500 bytes is reported invalid, and a null action returns
     * false.
     */
    public static boolean isEventActionStringSizeValid(String action) {
        boolean withinLimit = false;
        if (action != null) {
            int len = action.getBytes(UTF8).length;
            withinLimit = len < Event.MAX_EVENT_ACTION_BYTE_SIZE;
        }
        return withinLimit;
    }

    /**
     * Returns only the text half of getExceptionString's pair, the same string
     * createExceptionEvent uses as its action; a null throwable yields the fixed failure message.
     */
    public static String generateExceptionString(Throwable t) {
        Pair<String, String> exceptionData = getExceptionString(t);
        return exceptionData.first;
    }

    /**
     * Action is the exception text and label is the stack hash; the hash is empty when the
     * throwable is null or has no frames, so the label then starts with the " : " separator.
     */
    public static Event createExceptionEvent(Throwable t) {
        Pair<String, String> exceptionData = getExceptionString(t);
        String eventAction = exceptionData.first;
        String label = exceptionData.second;
        final String BUILD_COMMIT_SHA = "c7d747b273c5439fce998ed14fbfa51e4f78a322";
        // Only the constant's first seven characters are appended after " : "; the isEmpty check
        // leaves the label as it is when the constant is empty.
        if (!TextUtils.isEmpty(BUILD_COMMIT_SHA)) {
            label = label + " : " + BUILD_COMMIT_SHA.substring(0, 7);
        }
        return createEvent(EventCategory.EXCEPTIONS, eventAction, label);
    }

    /**
     * Passes the action's name() to the String overload, so label and data are empty and the value
     * is "0".
     */
    public static Event createEvent(EventCategory category, EventAction eventAction) {
        return createEvent(category, eventAction.name());
    }

    /**
     * Category is the SENSOR_CONFIGURATION usage name and label is the configuration constant; the
     * time is taken when the event is built.
     */
    public static UsageEvent createSensorConfigurationUsageEvent(SensorConfiguration usageEventData,
            EventAction eventAction) {
        Event event = new RawEvent(Usage.SENSOR_CONFIGURATION.name(), eventAction.name(),
                usageEventData.name());
        return new RawUsageEvent(event, Usage.SENSOR_CONFIGURATION, System.currentTimeMillis());
    }

    /**
     * Here the action slot carries the caller's device model, not an EventAction, the label the
     * data source type and the data the manufacturer; a null model makes RawEvent throw
     * IllegalArgumentException.
     */
    public static UsageEvent createDataSourceUsageEvent(String deviceModel,
            DataSourceType dataSourceType, Manufacturer manufacturer) {
        Event event = new RawEvent(Usage.DATASOURCE.name(), deviceModel, dataSourceType.name(),
                manufacturer.name());
        return new RawUsageEvent(event, Usage.DATASOURCE, System.currentTimeMillis());
    }

    public static UsageEvent createAccountTypeUsageEvent(AccountType accountType) {
        Event event = new RawEvent(Usage.ACCOUNT.name(), EventAction.REPORT.name(),
                accountType.name());
        return new RawUsageEvent(event, Usage.ACCOUNT, System.currentTimeMillis());
    }

    public static UsageEvent createLocationLoggerTypeUsageEvent(LocationProviderType locationTypeUsed,
            EventAction locationAction) {
        Event event = new RawEvent(Usage.LOCATION.name(), locationAction.name(),
                locationTypeUsed.name());
        return new RawUsageEvent(event, Usage.LOCATION, System.currentTimeMillis());
    }

    /**
     * Label and data stay empty; both createUsageEvent overloads stamp the current wall-clock time
     * in milliseconds.
     */
    public static UsageEvent createUsageEvent(Usage usage, EventAction eventAction) {
        Event event = new RawEvent(usage.name(), eventAction.name());
        return new RawUsageEvent(event, usage, System.currentTimeMillis());
    }

    public static UsageEvent createUsageEvent(Usage usage, EventAction eventAction,
            EventLabel eventLabel) {
        Event event = new RawEvent(usage.name(), eventAction.name(), eventLabel.title());
        return new RawUsageEvent(event, usage, System.currentTimeMillis());
    }

    /**
     * Package-private variant that keeps the caller's timestamp instead of reading the clock, and
     * takes an already built Event.
     */
    static UsageEvent createRawUsageEvent(Usage usage, Event event, long reported) {
        return new RawUsageEvent(event, usage, reported);
    }

    public static Event createEvent(EventCategory category, String action) {
        return new RawEvent(category.name(), action);
    }

    public static Event createEvent(EventCategory category, EventAction eventAction,
            StartMode startMode) {
        return new RawEvent(category.name(), eventAction.name(), startMode.name());
    }

    public static Event createEvent(EventCategory category, EventAction eventAction, String label) {
        return new RawEvent(category.name(), eventAction.name(), label);
    }

    public static Event createEvent(EventCategory category, EventAction eventAction,
            EventLabel label) {
        return new RawEvent(category.name(), eventAction.name(), label.title());
    }

    public static Event createEvent(EventCategory category, EventAction eventAction, String label,
            String data) {
        return new RawEvent(category.name(), eventAction.name(), label, data);
    }

    /**
     * Unlike the other EventLabel overloads, this one sends label.name() rather than
     * label.title(), and data stays empty.
     */
    public static Event createEvent(EventCategory category, EventAction eventAction,
            EventLabel label, int value) {
        return new RawEvent(category.name(), eventAction.name(), label.name(), value);
    }

    public static Event createEvent(EventCategory category, EventAction eventAction, String label,
            String data, int value) {
        return new RawEvent(category.name(), eventAction.name(), label, data, value);
    }

    public static Event createEvent(EventCategory category, EventAction eventAction,
            EventLabel label, String data) {
        return new RawEvent(category.name(), eventAction.name(), label.title(), data);
    }

    /**
     * The screen's name() takes the category slot, so screen events share the category field with
     * EventCategory events.
     */
    public static Event createScreenEvent(Screen screen, EventAction eventAction,
            EventLabel eventLabel) {
        return new RawEvent(screen.name(), eventAction.name(), eventLabel.title());
    }

    public static Event createScreenEvent(Screen screen, EventAction eventAction, String label) {
        return new RawEvent(screen.name(), eventAction.name(), label);
    }

    public static Event createEvent(EventCategory category, String eventAction, String label,
            String data) {
        return new RawEvent(category.name(), eventAction, label, data);
    }

    static Event createEvent(EventCategory category, String eventAction, String label, int value) {
        return new RawEvent(category.name(), eventAction, label, value);
    }

    /**
     * Creates an event reporting the given session duration. The label of the created Event will be
     * DURATION.
     * <p/>
     * The duration will be reported in minutes (rounded up to nearest minute) with the minimum
     * being 1 minute.
     *
     * @throws java.lang.IllegalArgumentException if the session has no physical activity
     */
    public static Event createDurationEvent(Session session) {
        if (session.getPhysicalActivity() != null) {
            int durationMinutes = (int) Math.ceil(session.getDuration() / 60);
            // Clamp so that a session shorter than one minute, including one of zero length, still
            // reports 1 rather than 0.
            if (durationMinutes < 1) {
                durationMinutes = 1; // Minimum is 1 min
            }

            // The action is the activity name mapped through Motion.fromName, the label the
            // DURATION constant's name() and the value the minute count.
            return new RawEvent(EventCategory.SESSIONS_SEGMENT.name(), Motion.fromName(
                    session.getPhysicalActivity().name()).name(), EventLabel.DURATION.name(),
                    durationMinutes);
        } else {
            throw new IllegalArgumentException("Session has no motion : " + session);
        }
    }

    /**
     * Creates an event reporting the steps of the given session. The label of the created Event
     * will be STEPS_FILTERED.
     *
     * @throws java.lang.IllegalArgumentException if the session has no physical activity
     */
    public static Event createStepsEvent(Session session) {
        if (session.getPhysicalActivity() != null) {
            int totalSteps = 0;
            // Each content's JSON must hold an integer "steps"; contents whose JSON lacks it or
            // can't be read as an int are logged and left out, so the total covers only the
            // parsable ones, and an empty list reports 0.
            List<SessionContent> stepContents = session.getStepContentList();
            for (SessionContent stepContent : stepContents) {
                try {
                    JSONObject json = stepContent.toJSONObject();
                    totalSteps += json.getInt("steps");
                } catch (JSONException e) {
                    Logger.e("Failed to parse steps from StepsContent");
                }
            }

            // Same action mapping as createDurationEvent; the label is STEPS_FILTERED's name() and
            // the value the summed steps, e.g. contents of 120 and 80 steps give 200.
            return new RawEvent(EventCategory.SESSIONS_SEGMENT.name(), Motion.fromName(
                    session.getPhysicalActivity().name()).name(),
                    EventLabel.STEPS_FILTERED.name(), totalSteps);
        } else {
            throw new IllegalArgumentException("Session has no motion : " + session);
        }
    }

    static Event createEvent(String category, String eventAction, String label, String data) {
        return new RawEvent(category, eventAction, label, data);
    }

    static Event createEvent(EventCategory category, String eventAction, String label) {
        return new RawEvent(category.name(), eventAction, label);
    }

    /**
     * Appends stack frames to the text while the whole stays within MAX_EVENT_ACTION_BYTE_SIZE
     * UTF-8 bytes, then pairs the text with a version-prefixed Base64 hash of it; with no frames
     * it returns a fixed message and an empty hash.
     */
    private static Pair<String, String> appendStackTrace(StackTraceElement[] stackTraceElements,
            String exceptionString) {
        Pair<String, String> returnPair;
        if (stackTraceElements != null && stackTraceElements.length != 0) {
            // If the class name and message alone exceed the limit, no frame is added, but that
            // longer text is still hashed and returned as it is.
            int currentLength = exceptionString.getBytes(CharacterSetUtils.getUTF8CharSet()).length;
            if (currentLength <= Event.MAX_EVENT_ACTION_BYTE_SIZE) {
                for (StackTraceElement stackTraceElement : stackTraceElements) {
                    // The line break is kept even when the next element no longer fits
                    exceptionString += "\n";
                    String stackTraceString = "";
                    stackTraceString += stackTraceElement.getLineNumber();
                    stackTraceString += ":";
                    stackTraceString += stackTraceElement.getFileName() == null ? ""
                            : removeExtension(stackTraceElement.getFileName());
                    stackTraceString += ":";
                    stackTraceString += stackTraceElement.getMethodName();
                    String current = exceptionString + stackTraceString;

                    // Stops at the first frame that would cross the limit; later frames are not
                    // tried even if shorter, so the kept frames are always a leading run of the
                    // stack.
                    if (current.getBytes(CharacterSetUtils.getUTF8CharSet()).length
                            > Event.MAX_EVENT_ACTION_BYTE_SIZE) {
                        break;
                    } else {
                        exceptionString = current;
                    }
                }
            }
            // Digits are removed before hashing so the same failure hashes alike when only line
            // numbers differ; digits inside the message are removed too.
            String withoutLineNumbers = exceptionString.replaceAll("[0-9]", "");
            int hashCode = withoutLineNumbers.hashCode();
            // Flag 0 is the default Base64 mode, which ends output with a line break; four bytes
            // encode to eight characters, two of them '=' padding.
            String base64EncodeHashCode = Base64.encodeToString(intToByteArray(hashCode), 0);
            // The version prefix plus the eight encoded characters give a nine-character label
            // once the line break below is stripped.
            base64EncodeHashCode = HASH_VERSION + base64EncodeHashCode;
            base64EncodeHashCode = base64EncodeHashCode.replaceAll("\n", "");
            returnPair = new Pair<>(exceptionString, base64EncodeHashCode);
        } else {
            // Without frames there is nothing to append or hash, so the fixed message becomes the
            // action and the label is empty.
            returnPair = new Pair<>(ERROR_MSG_EXCEPTION + ", " + "stacktrace empty",
                    EMPTY_STRING);
        }
        return returnPair;
    }

    /**
     * Helper method for converting an integer to byte array form
     *
     * @param integer integer value which needs to be converted.
     * @return byte array of the integer.
     */
    private static byte[] intToByteArray(int integer) {
        // Big-endian: the most significant byte goes first, e.g. 0x01020304 becomes {1, 2, 3, 4}
        // and -1 becomes four 0xFF bytes.
        byte[] ret = new byte[4]; // int is 32 bits.
        ret[3] = (byte) (integer & 0xFF);
        ret[2] = (byte) ((integer >> 8) & 0xFF);
        ret[1] = (byte) ((integer >> 16) & 0xFF);
        ret[0] = (byte) ((integer >> 24) & 0xFF);
        return ret;
    }

    /**
     * Builds the text as the throwable's simple class name, then its message on a new line when
     * the message is neither null nor empty, then stack frames through appendStackTrace.
     */
    private static Pair<String, String> getExceptionString(Throwable throwable) {
        Pair<String, String> returnPair;
        if (throwable == null) {
            returnPair = new Pair<>(ERROR_MSG_EXCEPTION + ", " + "throwable was null",
                    EMPTY_STRING);
        } else {
            String currentEventString = removeExtension(throwable.getClass().getSimpleName());
            String message = throwable.getMessage();
            if (!TextUtils.isEmpty(message)) {
                currentEventString += "\n" + message;
            }
            // When a cause exists, its frames replace the throwable's own after a "Cause " marker,
            // while name and message stay the outer throwable's; only one level of cause is
            // followed.
            Throwable cause = throwable.getCause();
            if (cause != null) {
                currentEventString += "\n" + "Cause ";
                returnPair = appendStackTrace(cause.getStackTrace(), currentEventString);
            } else {
                returnPair = appendStackTrace(throwable.getStackTrace(), currentEventString);
            }
        }
        return returnPair;
    }

    /**
     * Keeps the part after the last File.separator and drops the last dot and what follows, e.g.
     * "src/Foo.java" gives "Foo", "a.b.c" gives "a.b" and "Foo" stays "Foo".
     */
    private static String removeExtension(String str) {
        String separator = File.separator;
        String filename;
        int lastIndexOf = str.lastIndexOf(separator);
        if (lastIndexOf == -1) {
            filename = str;
        } else {
            filename = str.substring(lastIndexOf + 1);
        }
        int extensionIndex = filename.lastIndexOf(".");

        return extensionIndex == -1 ? filename : filename.substring(0, extensionIndex);
    }

    /**
     * Immutable Event holding all five fields as non-null strings; shorter constructors fill a
     * missing label or data with the empty string and a missing value with 0.
     */
    private static class RawEvent implements Event {

        private final String mCategory;

        private final String mAction;

        private final String mLabel;

        private final String mValue;

        private final String mData;

        private static final int ZERO = 0;

        private static final String EMPTY = "";

        private RawEvent(String category, String action) {
            this(category, action, EMPTY, EMPTY);
        }

        private RawEvent(String category, String action, String label) {
            this(category, action, label, EMPTY);
        }

        private RawEvent(String category, String action, String label, int value) {
            this(category, action, label, EMPTY, value);
        }

        private RawEvent(String category, String action, String label, String data) {
            this(category, action, label, data, ZERO);
        }

        private RawEvent(String category, String action, String label, String data, int value) {
            // Validation runs once here because every shorter constructor chains to this one; a
            // null category, action, label or data throws IllegalArgumentException.
            if (category == null || action == null || label == null || data == null) {
                throw new IllegalArgumentException("No arguments must be null");
            }

            mCategory = category;
            mAction = action;
            mLabel = label;
            // The value is kept as decimal text, e.g. 0 becomes "0", so equals and hashCode
            // compare it as a string.
            mValue = String.valueOf(value);
            mData = data;
        }

        @Override
        public String getCategory() {
            return mCategory;
        }

        @Override
        public String getAction() {
            return mAction;
        }

        @Override
        public String getLabel() {
            return mLabel;
        }

        @Override
        public String getValue() {
            return mValue;
        }

        @Override
        public String getData() {
            return mData;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RawEvent)) {
                return false;
            }

            RawEvent rawEvent = (RawEvent) o;

            if (!mValue.equals(rawEvent.mValue)) {
                return false;
            }
            if (!mAction.equals(rawEvent.mAction)) {
                return false;
            }
            if (!mCategory.equals(rawEvent.mCategory)) {
                return false;
            }
            if (!mLabel.equals(rawEvent.mLabel)) {
                return false;
            }
            return mData.equals(rawEvent.mData);
        }

        @Override
        public int hashCode() {
            int result = mLabel.hashCode();
            result = 31 * result + mAction.hashCode();
            result = 31 * result + mCategory.hashCode();
            result = 31 * result + mData.hashCode();
            result = 31 * result + mValue.hashCode();
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(RawEvent.class.getSimpleName());
            sb.append("  Category --> ").append(mCategory);
            sb.append("  Actions --> ").append(mAction);
            sb.append("  Label --> ").append(mLabel);
            sb.append("  Data --> ").append(mData);
            sb.append("  Value --> ").append(mValue);
            return sb.toString();

        }

    }

    public enum SensorConfiguration {
        HARDWARE_SIGNIFICANT_MOTION_DETECTION,
        ACCELEROMETER_BATCH_MODE,
        HARDWARE_STEP_DETECTOR;
    }

    public enum StartMode {
        DEFAULT,
        INTERNAL,
        EXTERNAL
    }

    public enum Manufacturer {
        UNKNOWN,
        SAMSUNG,
        LG,
        HTC,
        MOTOROLA,
        GOOGLE,
        SONY,
        HUAWEI,
        LENOVO,
        ACER,
        ASUS,
        KYOCERA,
        ZTE;

        /**
         * Lower-cases both sides with Locale.US, so the device locale can't alter letters, and
         * returns the first constant in declaration order whose name occurs anywhere in the input.
         * UNKNOWN is declared first, so input containing "unknown" maps to it; null, empty or
         * unmatched input also returns UNKNOWN.
         */
        public static Manufacturer fromString(String manufacturerString) {
            Manufacturer retValue = Manufacturer.UNKNOWN;
            if (!TextUtils.isEmpty(manufacturerString)) {
                for (Manufacturer manufacturer : Manufacturer.values()) {
                    if (manufacturerString.toLowerCase(Locale.US).contains(manufacturer.name()
                            .toLowerCase(Locale.US))) {
                        retValue = manufacturer;
                        break;
                    }
                }
            }

            return retValue;
        }
    }

    public enum AccountType {
        SNEI,
        GOOGLE,
        QQ,
        UNKNOWN
    }

    public enum DataSourceType {
        WEAR,
        PHONE,
        SMARTBAND
    }

    /**
     * Pairs an Event with its Usage and a reporting time in epoch milliseconds; unlike RawEvent,
     * it performs no null checks on what it is given.
     */
    private static class RawUsageEvent implements UsageEvent {

        private final Event mEvent;

        private final Usage mUsage;

        private final long mReportedTime;

        private RawUsageEvent(Event event, Usage usage, long reportedTime) {
            mEvent = event;
            mUsage = usage;
            mReportedTime = reportedTime;
        }

        @Override
        public Event getEvent() {
            return mEvent;
        }

        @Override
        public Usage getUsage() {
            return mUsage;
        }

        @Override
        public long getReported() {
            return mReportedTime;
        }

        @Override
        public String toString() {
            // The reporting time is shown in the device's default locale and time zone, so the
            // same event prints differently across devices.
            Date date = new Date();
            DateFormat dateFormatter = DateFormat.getDateTimeInstance();
            date.setTime(mReportedTime);

            return "Usage -> " + mUsage.name() + "  with event --> " + mEvent.toString()
                    + " reported at --> " + dateFormatter.format(date);
        }
    }
}

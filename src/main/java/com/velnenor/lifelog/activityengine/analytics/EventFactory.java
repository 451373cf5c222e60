package com.velnenor.lifelog.activityengine.analytics;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.velnenor.lifelog.activityengine.analytics.google.CharacterSetUtils;
import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;

import java.io.File;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static factory for analytics events. Every path ends in RawEvent, which rejects a null category,
 * action, label or data with IllegalArgumentException. A null enum argument fails earlier with
 * NullPointerException.
 */
public class EventFactory {

    private static final String HASH_VERSION = "0";

    private static final String ERROR_MSG_EXCEPTION = "Failed to generate stacktrace ";

    private static final String EMPTY_STRING = "";

    private static final String UNKNOWN_SOURCE = "Unknown source";

    private static final Charset UTF8 = CharacterSetUtils.getUTF8CharSet();

    /**
     * Validates that the event action is smaller than the allowed limit (500 bytes).
     *
     * @param eventAction The event action
     * @return true if event action is smaller than the limit
     */
    public static boolean isEventActionStringSizeValid(String eventAction) {
        // Null is invalid. The limit is strict and counts UTF-8 bytes, so a 500-byte action fails
        // and each non-ASCII character counts as two to four bytes.
        boolean isValid = false;
        if (eventAction != null) {
            byte[] strBytes = eventAction.getBytes(UTF8);
            if (strBytes.length < Event.MAX_EVENT_ACTION_BYTE_SIZE) {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Generates the exception string from the throwable with a limit of 500 bytes.
     *
     * @param exception The exception
     */
    public static String generateExceptionString(Throwable exception) {
        // The hash half of the pair is dropped here. A null throwable gives the fixed error text.
        Pair<String, String> exceptionPair = getExceptionString(exception);
        return exceptionPair.first;
    }

    /**
     * Creates an exception event with the exception string as action and its hash code,
     * followed by the short build revision, as label.
     *
     * @param exception The exception on which to base the exception string
     * @return an exception event
     */
    public static Event createExceptionEvent(Throwable exception) {
        final Pair<String, String> exceptionPair = getExceptionString(exception);
        String exceptionString = exceptionPair.first;
        // Empty when the throwable was null, otherwise HASH_VERSION followed by eight Base64
        // characters.
        String exceptionCode = exceptionPair.second;
        // The label becomes the hash code, then " : ", then the first seven characters of the
        // revision string.
        if (!TextUtils.isEmpty("264006ea4b168a6212510730d9ee764364fa23c6")) {
            exceptionCode += " : " + "264006ea4b168a6212510730d9ee764364fa23c6".substring(0, 7);
        }
        return EventFactory.createEvent(
                EventCategory.EXCEPTIONS,
                exceptionString,
                exceptionCode
        );
    }

    /**
     * Creates a new event for the EventCategory and EventAction with an empty String as label and data
     *
     * @param category A non-null event category
     * @param action A non-null enum used for eventAction
     * @return The event
     */
    public static Event createEvent(EventCategory category, EventAction action) {
        return createEvent(category, action.name());
    }

    /**
     * Create a DATA_SOURCE event.
     *
     * @param type the connected device type
     * @param model the device model
     * @param manufacturer the device manufacturer
     * @return the event
     */
    public static HeartbeatEvent createDataSourceHeartbeatEvent(SourceInfo.ConnectedDeviceType type, String model, String manufacturer) {
        // Category is the heartbeat name, action the device type, label the model and data the
        // manufacturer. A null model or manufacturer throws IllegalArgumentException.
        Event rawEvent = new RawEvent(Heartbeat.DATA_SOURCE.name(), type.name(), model, manufacturer);
        return new RawHeartbeatEvent(rawEvent, Heartbeat.DATA_SOURCE, System.currentTimeMillis());
    }

    /**
     * Create a DATA_SOURCE_2 event.
     *
     * @param type the connected device type
     * @param sourceType the source type
     * @param model the device model
     * @return the event
     */
    public static HeartbeatEvent createDataSourceHeartbeatEventExtra(SourceInfo.ConnectedDeviceType type, String sourceType, String model) {
        // Unlike DATA_SOURCE, the source type goes in action, the device type moves to label and
        // the model becomes data.
        Event rawEvent = new RawEvent(Heartbeat.DATA_SOURCE_2.name(), sourceType, type.name(), model);
        return new RawHeartbeatEvent(rawEvent, Heartbeat.DATA_SOURCE_2, System.currentTimeMillis());
    }

    /**
     * Create a ACCOUNT event.
     *
     * @param accountType the account type
     * @param linked whether it's linked or not
     * @return the event
     */
    public static HeartbeatEvent createAccountTypeHeartbeatEvent(String accountType, boolean linked) {
        // The label is the account type and the data is "LINKED" or "NOT LINKED".
        Event rawEvent = new RawEvent(Heartbeat.ACCOUNT.name(), EventAction.REPORT.name(), accountType, linked ? "LINKED" : "NOT LINKED");
        return new RawHeartbeatEvent(rawEvent, Heartbeat.ACCOUNT, System.currentTimeMillis());
    }

    /**
     * Creates a new event for the EventCategory and EventAction with an empty String as data
     *
     * @param category A non-null event category
     * @param action A non-null enum used for eventAction
     * @param label The label to associate with the event
     * @return The event
     */
    public static Event createEvent(EventCategory category, EventAction action, EventLabel label) {
        return createEvent(category, action.name(), label.title());
    }

    /**
     * Creates a new event for the Screen, EventAction and EventLabel with an empty String as data
     *
     * @param screen A non-null screen as category
     * @param action A non-null enum used for eventAction
     * @param label The label to associate with the event
     * @return The event
     */
    public static Event createScreenEvent(Screen screen, EventAction action, EventLabel label) {
        // The screen's constant name is the category. Data is empty and the value is zero.
        return createEvent(screen.name(), action.name(), label.title(), "");
    }

    /**
     * Creates a new event for the Screen, EventAction and label with an empty String as data
     *
     * @param screen A non-null screen as category
     * @param action A non-null enum used for eventAction
     * @param label The label to associate with the event
     * @return The event
     */
    public static Event createScreenEvent(Screen screen, EventAction action, String label) {
        return createEvent(screen.name(), action.name(), label, "");
    }

    /**
     * Creates a new event for the EventCategory and EventAction with an empty String as data and a value of zero
     *
     * @param category A non-null event category
     * @param action A non-null enum used for eventAction
     * @param label The label associated with the event
     * @return The event
     */
    public static Event createEvent(EventCategory category, EventAction action, String label) {
        return createEvent(category, action.name(), label, 0);
    }

    /**
     * Creates a new event for the EventCategory and EventAction with a value of zero
     *
     * @param category A non-null event category
     * @param action A non-null enum used for eventAction
     * @param label The label associated with the event
     * @param data The data associated with the event
     * @return The event
     */
    public static Event createEvent(EventCategory category, EventAction action, String label, String data) {
        return createEvent(category, action.name(), label, data);
    }

    /**
     * Creates a new event for the EventCategory and EventAction with the label's name as label and an empty
     * String as data
     *
     * @param category A non-null event category
     * @param action A non-null enum used for eventAction
     * @param label The label associated with the event
     * @param value The value associated with the event
     * @return The event
     */
    public static Event createEvent(EventCategory category, EventAction action, EventLabel label, int value) {
        // Sends label.name() where the other EventLabel overloads send title(). For
        // REFRESH_OPTION_BUTTON that is "REFRESH_OPTION_BUTTON", not "REFRESH OPTION MENU".
        return createEvent(category, action.name(), label.name(), value);
    }

    /**
     * Creates a new event for the EventCategory and EventAction with label, data and value
     *
     * @param category A non-null event category
     * @param action A non-null enum used for eventAction
     * @param label The label associated with the event
     * @param data The data associated with the event
     * @param value The value associated with the event
     * @return The event
     */
    public static Event createEvent(EventCategory category, EventAction action, String label, String data, int value) {
        return new RawEvent(category.name(), action.name(), label, data, value);
    }

    /**
     * Creates a new event for the EventCategory and EventAction with a value of zero
     *
     * @param category A non-null event category
     * @param action A non-null enum used for eventAction
     * @param label The label associated with the event
     * @param data The data associated with the event
     * @return The event
     */
    public static Event createEvent(EventCategory category, EventAction action, EventLabel label, String data) {
        return createEvent(category, action.name(), label.title(), data);
    }

    /**
     * Creates a new event for the EventCategory
     *
     * @param category A non-null event category
     * @param action A non-null string used as event action
     * @return The event
     */
    public static Event createEvent(EventCategory category, String action) {
        return createEvent(category, action, "");
    }

    /**
     * Creates a new event for the EventCategory and EventAction
     *
     * @param category A non-null event category
     * @param action A non-null string used as event action
     * @param label The label to associate with the event
     * @return The event
     */
    private static Event createEvent(EventCategory category, String action, String label) {
        return createEvent(category, action, label, "");
    }

    /**
     * Creates a new event for the Category, Action and Data
     *
     * @param category A non-null event category
     * @param action A non-null string used as event action
     * @param label The label to associate with the event
     * @param data The data associated with the event
     * @return The event
     */
    public static Event createEvent(EventCategory category, String action, String label, String data) {
        return createEvent(category.name(), action, label, data);
    }

    /**
     * Data is empty.
     */
    public static Event createEvent(EventCategory category, String action, String label, int value) {
        return new RawEvent(category.name(), action, label, value);
    }

    public static Event createEvent(String category, String action, String label, String data) {
        return new RawEvent(category, action, label, data);
    }

    /**
     * Creates a new event for the EventCategory, EventAction and Label and a have a value of zero
     *
     * @param category A non-null event category
     * @param action A non-null string used as event action
     * @param startMode The label to associate with the event
     * @return The event
     */
    public static Event createEvent(EventCategory category, EventAction action, StartMode startMode) {
        // The start mode's constant name is the label. The value is zero.
        return createEvent(category, action.name(), startMode.name(), "");
    }

    public static UsageEvent createSensorConfigurationUsageEvent(SensorConfiguration usageEventData,
            EventAction eventAction) {
        // The category is the usage name and the label is the configuration's name().
        Event event = new RawEvent(Usage.SENSOR_CONFIGURATION.name(), eventAction.name(),
                usageEventData.name());
        return new RawUsageEvent(event, Usage.SENSOR_CONFIGURATION, System.currentTimeMillis());
    }

    public static UsageEvent createDataSourceUsageEvent(String deviceModel,
            DataSourceType dataSourceType, Manufacturer manufacturer) {
        // The device model becomes the action, the source type the label, the manufacturer the
        // data.
        Event event = new RawEvent(Usage.DATASOURCE.name(), deviceModel, dataSourceType.name(),
                manufacturer.name());
        return new RawUsageEvent(event, Usage.DATASOURCE, System.currentTimeMillis());
    }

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
     * Unlike the other usage factories, this one takes the reported time from the caller.
     */
    static UsageEvent createRawUsageEvent(Usage usage, Event event, long reported) {
        return new RawUsageEvent(event, usage, reported);
    }

    /**
     * Creates an event reporting the given session duration. The label of the created Event will be
     * DURATION. The duration is reported in minutes, rounded up, with a minimum of 1 minute.
     *
     * @throws java.lang.IllegalArgumentException if the session has no physical activity
     */
    public static Event createDurationEvent(Session session) {
        if (session.getPhysicalActivity() != null) {
            int durationMinutes = (int) Math.ceil(session.getDuration() / 60.0);
            if (durationMinutes < 1) {
                durationMinutes = 1; // Minimum is 1 min
            }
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
            for (StepContent stepContent : session.getStepContentList()) {
                totalSteps += stepContent.getNumberOfSteps();
            }
            return new RawEvent(EventCategory.SESSIONS_SEGMENT.name(), Motion.fromName(
                    session.getPhysicalActivity().name()).name(),
                    EventLabel.STEPS_FILTERED.name(), totalSteps);
        } else {
            throw new IllegalArgumentException("Session has no motion : " + session);
        }
    }

    /**
     * Appends a header line ("Cause" or "Main"), then one "line:file:method" line per frame, and
     * stops before the text would pass 500 UTF-8 bytes. Returns the input unchanged when even the
     * header does not fit.
     */
    private static String appendStackTrace(String stringToAppendTo, StackTraceElement[] stackTrace, String exceptionString) {
        String tempString = exceptionString + "\n" + stringToAppendTo;
        if (stackTrace != null && stackTrace.length != 0) {
            // Frames are added only after the header fits, so frames never appear without their
            // header.
            if (tempString.getBytes(CharacterSetUtils.getUTF8CharSet()).length <= Event.MAX_EVENT_ACTION_BYTE_SIZE) {
                exceptionString = tempString;
                for (StackTraceElement stackTraceElement : stackTrace) {
                    @SuppressWarnings("ConstantConditions")
                    final String fileName = (stackTraceElement.getFileName() != null) ? removeExtension(stackTraceElement.getFileName()) : UNKNOWN_SOURCE;
                    // Negative line numbers from unknown or native frames are written as they are.
                    // Example line: "42:MainActivity:onCreate".
                    tempString = exceptionString + "\n" + stackTraceElement.getLineNumber() + ":" + fileName + ":" + stackTraceElement.getMethodName();
                    if (tempString.getBytes(CharacterSetUtils.getUTF8CharSet()).length <= Event.MAX_EVENT_ACTION_BYTE_SIZE) {
                        exceptionString = tempString;
                    } else {
                        // Stops at the first frame that overflows. Later frames are dropped even
                        // if shorter, so the kept frames run unbroken from the top of the trace.
                        break;
                    }
                }
            }
        } else {
            tempString = tempString + tempString + " \n" + ERROR_MSG_EXCEPTION + ", stacktrace empty";
            // With no frames, the note is appended only if the whole result fits in 500 bytes.
            // Otherwise the input comes back unchanged.
            if (tempString.getBytes(CharacterSetUtils.getUTF8CharSet()).length <= Event.MAX_EVENT_ACTION_BYTE_SIZE) {
                exceptionString = tempString;
            }
        }
        return exceptionString;
    }

    /**
     * Digits are removed before hashing, so messages that differ only in numbers, including frame
     * line numbers, share a code. Example: a hash of 1 gives bytes 00 00 00 01, Base64 "AAAAAQ=="
     * and code "0AAAAAQ==".
     */
    private static String generateHashCodeString(String exceptionMessage) {
        int messageHash = exceptionMessage.replaceAll("[0-9]", "").hashCode();
        // Flag 0 is Base64.DEFAULT, which ends the output with a newline. The replaceAll strips it
        // so the code stays on one line.
        return (HASH_VERSION + Base64
                .encodeToString(intToByteArray(messageHash), 0)).replaceAll("\n", "");
    }

    /**
     * Big-endian, so 0x01020304 becomes {1, 2, 3, 4}.
     */
    private static byte[] intToByteArray(final int integer) {
        byte[] ret = new byte[4];
        ret[3] = (byte) (integer & 0xFF);
        ret[2] = (byte) ((integer >> 8) & 0xFF);
        ret[1] = (byte) ((integer >> 16) & 0xFF);
        ret[0] = (byte) ((integer >> 24) & 0xFF);
        return ret;
    }

    /**
     * Builds "SimpleName\nmessage\nCause\nframes\nMain\nframes" within 500 bytes and pairs it with
     * a hash of that text. Only the cause's frames are included, not its class or message.
     */
    private static Pair<String, String> getExceptionString(Throwable throwable) {
        String exceptionString;
        Pair<String, String> exceptionPair;
        if (throwable != null) {
            exceptionString = removeExtension(throwable.getClass().getSimpleName());
            final String exceptionMessage = throwable.getMessage();

            if (!TextUtils.isEmpty(exceptionMessage)) {
                exceptionString = exceptionString + "\n" + exceptionMessage;
            }

            Throwable cause = throwable.getCause();
            // The cause goes first, so its frames use up the byte budget before the main trace
            // gets any.
            if (cause != null) {
                exceptionString = appendStackTrace("Cause", cause.getStackTrace(), exceptionString);
            }

            exceptionString = appendStackTrace("Main", throwable.getStackTrace(), exceptionString);

            // The hash is taken over the truncated text, so it shifts whenever the limit or the
            // frame format changes.
            exceptionPair = new Pair<>(exceptionString, generateHashCodeString(exceptionString));
        } else {
            // For a null throwable the code is empty.
            exceptionPair = new Pair<>(ERROR_MSG_EXCEPTION + ", throwable was null", EMPTY_STRING);
        }
        return exceptionPair;
    }

    /**
     * Keeps what follows the last File.separator, then drops the last '.' and everything after it.
     * "src/Foo.java" gives "Foo", "a.b.C" gives "a.b", and a name without a dot is unchanged.
     */
    private static String removeExtension(String className) {
        String fileSeparator = File.separator;

        int lastSeparatorIndex = className.lastIndexOf(fileSeparator);
        String singleFileName;
        if (lastSeparatorIndex == -1) {
            singleFileName = className;
        } else {
            singleFileName = className.substring(lastSeparatorIndex + 1);
        }
        int index = singleFileName.lastIndexOf("."); // finds the index of the last period in the string

        if (index != -1) {
            singleFileName = singleFileName.substring(0, index); // removes the extension with the period
        }
        return singleFileName;
    }

    public enum DataSourceType {
        WEAR, PHONE, SMARTBAND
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
         * Case-insensitive substring match in declaration order, where the first hit wins, so
         * reordering constants can change results. "LGE" gives LG. Null, empty or unmatched names
         * give UNKNOWN. Locale.US keeps lowercasing independent of the device language.
         */
        public static Manufacturer fromString(String name) {
            Manufacturer retValue = UNKNOWN;
            if (!TextUtils.isEmpty(name)) {
                for (Manufacturer manufacturerName : Manufacturer.values()) {
                    if (name.toLowerCase(Locale.US).contains(manufacturerName.name().toLowerCase(Locale.US))) {
                        retValue = manufacturerName;
                        break;
                    }
                }
            }
            return retValue;
        }
    }

    public enum StartMode {
        DEFAULT, INTERNAL, EXTERNAL
    }

    public enum SensorConfiguration {
        /**
         * Whether significant motion (hardware) is preferred over software.
         */
        HARDWARE_SIGNIFICANT_MOTION_DETECTION,

        /**
         * Whether accelerometer batch is preferred over non batch and if batch is available.
         */
        ACCELEROMETER_BATCH_MODE,

        /**
         * Whether step detector (hardware) is preferred over software.
         */
        HARDWARE_STEP_DETECTOR
    }

    /**
     * Immutable event holding category, action, label, data and value.
     */
    private static class RawEvent implements Event {
        private static final int ZERO = 0;
        private static final String EMPTY = "";
        private final String mCategory;
        private final String mAction;
        private final String mLabel;
        private final String mValue;
        private final String mData;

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

        /**
         * All constructors end here. The value is stored as its decimal string, so a value of 0 is
         * returned as "0".
         */
        private RawEvent(String category, String action, String label, String data, int value) {
            if (category == null || action == null || label == null || data == null) {
                throw new IllegalArgumentException("No arguments must be null");
            }
            mCategory = category;
            mAction = action;
            mLabel = label;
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
            // Equality and hashCode cover the same five fields, so events with equal contents
            // match however they were built.
            if (this == o) return true;
            if (!(o instanceof RawEvent)) return false;

            RawEvent rawEvent = (RawEvent) o;

            if (!mValue.equals(rawEvent.mValue)) return false;
            if (!mAction.equals(rawEvent.mAction)) return false;
            if (!mCategory.equals(rawEvent.mCategory)) return false;
            if (!mLabel.equals(rawEvent.mLabel)) return false;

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
            return RawEvent.class.getSimpleName()
                    + "  Category --> "
                    + mCategory
                    + "  Actions --> "
                    + mAction
                    + "  Label --> "
                    + mLabel
                    + "  Data --> "
                    + mData
                    + "  Value --> "
                    + mValue;
        }
    }

    /**
     * Pairs an event with its heartbeat type and report time in epoch milliseconds.
     */
    private static class RawHeartbeatEvent implements HeartbeatEvent {
        private final Event mEvent;
        private final Heartbeat mHeartbeat;
        private final long mReportedTime;

        private RawHeartbeatEvent(final Event event, Heartbeat heartbeat, long reportedTime) {
            mEvent = event;
            mHeartbeat = heartbeat;
            mReportedTime = reportedTime;
        }

        @Override
        public Event getEvent() {
            return mEvent;
        }

        @Override
        public Heartbeat getHeartbeat() {
            return mHeartbeat;
        }

        @Override
        public long getReported() {
            return mReportedTime;
        }

        @Override
        public String toString() {
            Date date = new Date();
            // Formats the time in the device's default locale and time zone.
            DateFormat dateFormatter = DateFormat.getDateTimeInstance();
            date.setTime(mReportedTime);
            return "Heartbeat -> "
                    + mHeartbeat.name()
                    + "  with event --> "
                    + mEvent.toString()
                    + " reported at --> "
                    + dateFormatter.format(date);
        }
    }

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
            Date date = new Date();
            DateFormat dateFormatter = DateFormat.getDateTimeInstance();
            date.setTime(mReportedTime);
            return "Usage -> " + mUsage.name() + "  with event --> " + mEvent.toString()
                    + " reported at --> " + dateFormatter.format(date);
        }
    }
}

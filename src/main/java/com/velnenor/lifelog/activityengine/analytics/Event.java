package com.velnenor.lifelog.activityengine.analytics;

/**
 * The event to report information about a discreet user interaction in LifeLog to the server.
 * <p>
 *     When adding an Event make a note of what {@link #getAction()}, {@link #getLabel()} and {@link #getValue()}
 *     will return.
 *     <ul>
 *         <li>An event action is the main reason why the even has happened. For example, an action could be a click, a tap or a fling gesture.</li>
 *         <li>An optional event label provides additional information for events such as the name of the thing that was clicked, swiped or dragged.</li>
 *         <li>An optional event value provides additional data, such as the number of seconds before a timer ran out.</li>
 *     </ul>
 *     <ol>
 *         <li><b>Category</b> - Provided by {@link #getCategory()}
 *         The category should describe the main user interaction. For example a category could be 'drawer' for all
 *         drawer actions or 'settings' for configuration.</li>
 *         <li><b>Action</b> - Provided by {@link #getAction()}
 *         An action should describe the main reason why the event has happened.</li>
 *         <li><b>Label</b> - Provided by {@link #getLabel()}
 *         If possible the name of the item modified.</li>
 *         <li><b>Value</b> - Provided by {@link #getValue()}
 *         One value as a string, for example the transport type in which item is currently travelling.
 *         e.g. "car"|"foot"</li>
 *     </ol>
 * </p>
 * @see Analytics.ReportBuilder
 */
public interface Event {

    /**
     * The max size in bytes of a String based {@link Event} value
     */
    int MAX_EVENT_ACTION_BYTE_SIZE = 500;

    /**
     * Primary abstraction level. Should describe what area the event has happened within.
     * @return for example one of {@link EventCategory}
     */
    String getCategory();

    /**
     * Describe the main reason why the event has happened
     * @return for example one of {@link EventAction}, or a custom action
     */
    String getAction();

    /**
     * Optional label to set the name of the object interacted with.
     * min size: 0 max size MAX_EVENT_ACTION_BYTE_SIZE bytes
     * @return a non null String with valid event content
     */
    String getLabel();

    /**
     * Optional value to referred to when the value is an number or other value.
     * min size: 0 max size MAX_EVENT_ACTION_BYTE_SIZE bytes
     * @return a non null String with valid event content
     */
    String getValue();

    /**
     * Additional meta data for the event.
     * @return a string representing all of the meta data.
     */
    String getData();
}

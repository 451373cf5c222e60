/*
 * Read-only view of an analytics event as five strings, plus the action byte limit.
 */
package com.velnenor.lifelog.logger.analytics;

public interface Event {

    int MAX_EVENT_ACTION_BYTE_SIZE = 500;

    String getCategory();

    String getAction();

    String getLabel();

    String getValue();

    String getData();

}

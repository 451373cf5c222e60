package com.velnenor.lifelog.widget;

/**
 * Widget sync status.
 *
 */
enum WidgetSyncState {
    Started,
    Failed,
    Completed,
    Unknown,
    Off
}

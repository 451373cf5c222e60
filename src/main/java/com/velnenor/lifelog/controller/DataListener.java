/*
 * Single callback with no arguments, so the listener must read the data again itself.
 */
package com.velnenor.lifelog.controller;

/**
 * Told when the data shown by a view has changed and should be read again.
 */
public interface DataListener {
    void onDataChanged();
}

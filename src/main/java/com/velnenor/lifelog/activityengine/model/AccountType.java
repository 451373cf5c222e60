/*
 * Enumerates four account kinds, one of them UNKNOWN.
 */
package com.velnenor.lifelog.activityengine.model;

public enum AccountType {
    SNEI,
    GOOGLE,
    QQ,
    UNKNOWN
}

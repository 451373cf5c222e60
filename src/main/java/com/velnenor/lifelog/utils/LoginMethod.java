package com.velnenor.lifelog.utils;

/**
 * Enum for possible login methods.
 */
public enum LoginMethod {
    /**
     * Append new methods at the end so existing ordinal values stay the same.
     */
    NPAM2,
    WEB_SNEI,
    GOOGLE,
    WEB_QQ,
    NPAM3
}

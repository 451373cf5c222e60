package com.velnenor.lifelog.mapcompatibility.api;

/**
 * Types of location providers.
 */
public enum LocationProviderType {
    /** Google fused location provider. */
    GOOGLE_FUSED,

    /** Google fallback location provider using GPS. */
    GOOGLE_FALLBACK,

    /** Baidu location provider. */
    BAIDU
}

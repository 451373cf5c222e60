package com.velnenor.lifelog.provider;

/**
 * A handler of locally stored content that a logout wipes.
 */
public interface ContentHandlerBase {
    /**
     * Removes all content this handler stores.
     */
    void clearAll();
}

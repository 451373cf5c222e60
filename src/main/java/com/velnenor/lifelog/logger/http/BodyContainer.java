package com.velnenor.lifelog.logger.http;

/**
 * A BodyContainer is responsible for returning the body and let the user know
 * if it should be compressed or not.
 */
public interface BodyContainer {
    /**
     * Gets the body to be sent, might be compressed or not depending on the
     * use-compression flag.
     *
     * @return The body.
     */
    public MessageBody getBody();

    /**
     * Whether to use compression or not.
     *
     * @return Whether to use compression.
     */
    public boolean useCompression();
}

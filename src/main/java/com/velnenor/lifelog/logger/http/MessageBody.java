package com.velnenor.lifelog.logger.http;

import java.io.OutputStream;

/**
 * The MessageBody which should be sent has to implement a set of
 * conversion methods.
 */
public interface MessageBody {
    /**
     * Converts the object to JSON.
     *
     * @return The JSON provided by the object.
     */
    String toJson();

    /**
     * Converts the object to encoded parameter string.
     *
     * @return The encoded parameter string.
     */
    String toEncodedParameter();

    /**
     * Converts the object to MessageStream which can be uploaded..
     *
     * @param outputStream The stream which the body should be written to.
     * @return The stream to be uploaded.
     */
    MessageStream toMessageStream(OutputStream outputStream);
}

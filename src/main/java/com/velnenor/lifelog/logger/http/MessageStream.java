package com.velnenor.lifelog.logger.http;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The MessageStream provides access to the OutputStream.
 */
abstract class MessageStream {

    protected final DataOutputStream mStream;

    public MessageStream(OutputStream stream) {
        // close() also closes the wrapped stream, since DataOutputStream closes what it wraps.
        mStream = new DataOutputStream(stream);
    }

    /**
     * Writes the data to the provided OutputStream.
     *
     * @return The number of data bytes written.
     */
    public abstract int write();

    public void flush() throws IOException {
        mStream.flush();
    }

    public void close() throws IOException {
        mStream.close();
    }

}

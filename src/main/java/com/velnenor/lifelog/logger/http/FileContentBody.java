package com.velnenor.lifelog.logger.http;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A message body that is the content of a file, written as it is. Written from its caller,
 * service.FileContainer.
 */
public class FileContentBody implements MessageBody {

    private final String mPath;

    public FileContentBody(String path) {
        mPath = path;
    }

    @Override
    public String toJson() {
        // A file is sent as a stream only, like JsonArrayBody is sent as JSON only.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toEncodedParameter() {
        throw new UnsupportedOperationException();
    }

    /**
     * write() copies the file and returns its byte count, or -1 when it cannot be read.
     */
    @Override
    public MessageStream toMessageStream(OutputStream outputStream) {
        return new MessageStream(outputStream) {
            @Override
            public int write() {
                int total = 0;
                try (InputStream in = new FileInputStream(mPath)) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        mStream.write(buffer, 0, read);
                        total += read;
                    }
                } catch (IOException e) {
                    return -1;
                }
                return total;
            }
        };
    }
}

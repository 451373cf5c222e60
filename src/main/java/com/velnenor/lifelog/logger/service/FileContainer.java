package com.velnenor.lifelog.logger.service;

import com.velnenor.lifelog.logger.http.BodyContainer;
import com.velnenor.lifelog.logger.http.FileContentBody;
import com.velnenor.lifelog.logger.http.MessageBody;

/**
 * Container of the request data corresponding to log files.
 */
public class FileContainer implements BodyContainer {

    /**
     * Built once from the path in the constructor. getBody always returns this same instance.
     */
    private FileContentBody mFileContent;

    /**
     * Constructor of the FileContainer object.
     *
     * @param filePath The path of the log file on the device file system.
     */
    public FileContainer(String filePath) {
        mFileContent = new FileContentBody(filePath);
    }

    /**
     * Get the body content of the log file.
     *
     * @return The body content (MessageBody) of the log file.
     */
    @Override
    public MessageBody getBody() {
        return mFileContent;
    }

    @Override
    public boolean useCompression() {
        // Log file bodies are sent as they are, so this container always reports that compression
        // is not to be used.
        return false;
    }
}

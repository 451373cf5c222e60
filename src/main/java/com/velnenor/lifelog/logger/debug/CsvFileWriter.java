/*
 * Opens a file in append mode, wraps it in a UTF-8 OutputStreamWriter and passes every call to a
 * CsvWriter, so output accumulates across instances and runs. Callers must flush or close when
 * done, since the stream writer may hold unwritten data.
 */
package com.velnenor.lifelog.logger.debug;

import com.velnenor.lifelog.activityengine.analytics.CharacterSetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class CsvFileWriter {
    private static final String DEFAULT_ENCODING = CharacterSetUtils.getUTF8CharSet().name();

    private CsvWriter mWriter;

    public CsvFileWriter(String path) throws IOException {
        this(new File(path));
    }

    public CsvFileWriter(File file) throws IOException {
        // Passing true appends to existing content instead of truncating it; a missing file is
        // created.
        FileOutputStream fos = new FileOutputStream(file, true);
        OutputStreamWriter writer = new OutputStreamWriter(fos, DEFAULT_ENCODING);
        mWriter = new CsvWriter(writer);
    }

    public void writeComment(String comment) throws IOException {
        mWriter.writeComment(comment);
    }

    public void write(CsvObject object) throws IOException {
        mWriter.write(object);
    }

    public void writeNext(CsvObject object) throws IOException {
        mWriter.writeNext(object);
    }

    public void flush() throws IOException {
        mWriter.flush();
    }

    public void close() throws IOException {
        mWriter.close();
    }

}

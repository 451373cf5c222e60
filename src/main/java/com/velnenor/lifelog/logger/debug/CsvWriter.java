/*
 * Writes comment lines and CsvObject text to a Writer, adding only newlines. write leaves the line
 * open, so several objects can share one row, and writeNext ends it.
 */
package com.velnenor.lifelog.logger.debug;

import java.io.IOException;
import java.io.Writer;

public class CsvWriter {
    private Writer mWriter;

    public CsvWriter(Writer writer) {
        mWriter = writer;
    }

    public void writeComment(String comment) throws IOException {
        // A comment is written as a first field "#", so "note" becomes "#,note".
        mWriter.write("#" + "," + comment);
        mWriter.write("\n");
    }

    public void write(CsvObject o) throws IOException {
        String s = o.toCsvString();
        mWriter.write(s);
    }

    public void writeNext(CsvObject o) throws IOException {
        String s = o.toCsvString();
        mWriter.write(s);
        mWriter.write("\n");
    }


    public void flush() throws IOException {
        if(mWriter != null) {
            mWriter.flush();
        }
    }

    public void close() throws IOException {
        if(mWriter != null) {
            mWriter.close();
        }
    }
}

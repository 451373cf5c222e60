/*
 * Implementations return the exact text CsvWriter emits for them, with no quoting added.
 */
package com.velnenor.lifelog.logger.debug;

public interface CsvObject {
   String toCsvString();
}

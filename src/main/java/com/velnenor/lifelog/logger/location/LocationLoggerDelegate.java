/*
 * Operations a caller drives on a location logger: lifecycle, flushing, power-saving switches,
 * accuracy mode and Bundle configuration.
 */
package com.velnenor.lifelog.logger.location;

import android.os.Bundle;

public interface LocationLoggerDelegate {

    void enable();
    void disable();
    boolean flush();
    void destroy();
    boolean isEnabled();
    void startPowerSaving();
    void stopPowerSaving();
    void setMode(LocationMode mode);
    void configure(Bundle config);

}

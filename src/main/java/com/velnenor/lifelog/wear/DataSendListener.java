/*
 * Callback interface reporting whether a data send succeeded.
 */
package com.velnenor.lifelog.wear;

public interface DataSendListener {

    void onDataSent(boolean isSuccess);
}

// Stand-in for Google Play services' com.google.android.gms.wearable.MessageEvent: a message sent
// to a node, with its path and payload.
package com.google.android.gms.wearable;

public interface MessageEvent {
    int getRequestId();

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}

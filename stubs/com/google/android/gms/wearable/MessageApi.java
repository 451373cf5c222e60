// Stand-in for Google Play services' com.google.android.gms.wearable.MessageApi: sends a message to
// a connected node, delivered to the listener services of this process (see DataLayer).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface MessageApi {

    interface SendMessageResult extends Result {
        /** The id of the sent message, or -1 when it was not sent. */
        int getRequestId();
    }

    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path,
            byte[] data);
}

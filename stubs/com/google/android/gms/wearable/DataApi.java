// Stand-in for Google Play services' com.google.android.gms.wearable.DataApi: puts data items into
// the data layer kept in this process (see DataLayer).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DataApi {

    interface DataItemResult extends Result {
        /** The stored item, or null when the put failed. */
        DataItem getDataItem();
    }

    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);
}

// Stand-in for Google Play services' com.google.android.gms.wearable.Wearable: the API a
// GoogleApiClient is built with and the data, node and message APIs, all served by the data layer
// kept in this process (DataLayer).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api API = new Api("Wearable.API");

    public static final DataApi DataApi = DataLayer.INSTANCE;
    public static final NodeApi NodeApi = DataLayer.INSTANCE;
    public static final MessageApi MessageApi = DataLayer.INSTANCE;

    private Wearable() {
    }
}

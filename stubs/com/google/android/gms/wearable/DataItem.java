// Stand-in for Google Play services' com.google.android.gms.wearable.DataItem: the stored item, its
// uri (wear://<node id><path>) and its bytes.
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();

    byte[] getData();
}

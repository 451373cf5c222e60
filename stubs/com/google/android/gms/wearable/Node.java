// Stand-in for Google Play services' com.google.android.gms.wearable.Node: a device of the pair.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();
}

// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: whether the user may
// pan and zoom the map with gestures.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mAllGesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
    }

    boolean areGesturesEnabled() {
        return mAllGesturesEnabled;
    }
}

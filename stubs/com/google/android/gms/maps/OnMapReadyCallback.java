// Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback: told when a
// MapFragment's map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

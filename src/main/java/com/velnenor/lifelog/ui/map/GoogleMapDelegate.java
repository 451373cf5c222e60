/*
 * Drives a Google Maps fragment: the constructor requests the GoogleMap asynchronously, and
 * onMapReady stores it before telling the loaded listener. Until then mMap is null, so methods
 * that draw, move the camera or install listeners do nothing, and setUpClickListener must be
 * called after the load callback to take effect. Locations travel as "lat,lng" strings parsed by
 * getLatLngByLocation. Markers for location types are cached, so each type is drawn once until
 * clear() resets the cache.
 */
package com.velnenor.lifelog.ui.map;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.mapcompatibility.api.MapLoadedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A delegate class to handle map via Google API
 *
 */
public class GoogleMapDelegate implements MapDelegate, OnMapReadyCallback {
    private final Context mContext;
    private final Fragment mFragment;
    private final MapLoadedListener mMapLoadedListener;
    /**
     * Null until onMapReady, and every use is guarded against that.
     */
    private GoogleMap mMap;
    /**
     * One shared options object for addDefaultMarker; each call overwrites its position and title
     * before adding it.
     */
    private final MarkerOptions mMarkerOptions = new MarkerOptions();
    /**
     * Cache of markers already added, searched linearly with equals. MapLocationType does not
     * override equals, so only the same instance matches, not a copy with equal values.
     */
    private final List<Pair<MapLocationType, MarkerOptions>> mPlaceMarkerList = new ArrayList<>();

    /**
     * Constructor of GoogleMapDelegate
     * @param fragment Fragment which contains a MapView layout
     * @param context Context for getting resources
     * @param loadedListener MapLoadedListener to be called when the map is ready
     */
    /*package*/GoogleMapDelegate(Fragment fragment, Context context, MapLoadedListener
            loadedListener) {
        ((MapFragment) fragment).getMapAsync(this);
        mContext = context;
        mFragment = fragment;
        mMapLoadedListener = loadedListener;
    }

    @Override
    public void clear() {
        if (mMap != null) {
            mMap.clear();
        }
        // The cache must be emptied along with mMap.clear(); otherwise addLocationMarker would
        // find the old entries and never draw those markers again.
        mPlaceMarkerList.clear();
    }

    @Override
    public void addPolyLine(List<String> polyLine, int width, int color) {
        // Fewer than two strings draw nothing. Unparseable entries are dropped below, so input
        // ["1,2", ",3"] still passes a single point to addPolyline.
        if (polyLine.size() >= 2) {
            List<LatLng> points = new ArrayList<>();
            for (String location : polyLine) {
                LatLng latLng = getLatLngByLocation(location);
                if (latLng != null) {
                    points.add(latLng);
                }
            }
            if (mMap != null) {
                mMap.addPolyline(new PolylineOptions().addAll(points).width(width).color(color));
            }
        }
    }

    @Override
    public void setUpClickListener(final Map<String, MapLocationType> locationTypes,
            final InfoWindowClickCallback clickCallback) {
        if (mMap != null) {
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @SuppressLint("InflateParams")
                @Override
                public View getInfoWindow(final Marker marker) {
                    View popup = null;
                    // Returning null here defers to getInfoContents, which also returns null, so
                    // markers without a title get the map's default info window.
                    if (!TextUtils.isEmpty(marker.getTitle())) {
                        // Only enable popup if there is a title
                        popup = LayoutInflater.from(mContext).inflate(R.layout.popup, null);
                        TextView tv = (TextView) popup.findViewById(R.id.popup_location);
                        tv.setText(marker.getTitle());
                        tv.setGravity(Gravity.CENTER);
                    }
                    return popup;
                }

                @Override
                public View getInfoContents(final Marker marker) {
                    // Unused
                    return null;
                }
            });
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(@NonNull final Marker marker) {
                    final LatLng latLng = marker.getPosition();
                    // Turns the marker position back into the "lat,lng" form that
                    // getLatLngByLocation reads; for example, (59.33, 18.06) gives "59.33,18.06".
                    final String location = latLng.latitude + "," + latLng.longitude;
                    clickCallback.startLocationTypePickerActivity(mFragment.getActivity(),
                            locationTypes, location, marker.getTitle());
                }
            });
        }
    }

    @Override
    public void initCamera(Handler handler, Location currentLocation, float zoomPitch) {
        // The LatLng is built before the mMap check, so currentLocation must be non-null even when
        // the map is not ready.
        LatLng currentLatLng = new LatLng(currentLocation.getLatitude(),
                currentLocation.getLongitude());
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(currentLatLng, zoomPitch));
        }
    }

    @Override
    public void updateViewPoint(Handler handler, String currentLocation, float zoomPitch,
                                int cameraAnimationDuration) {
        final LatLng googleLatLng = getLatLngByLocation(currentLocation);
        if (mMap != null) {
            VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
            LatLngBounds currentBounds = visibleRegion.latLngBounds;
            // The camera moves only when the target lies outside the visible region; a point
            // already on screen leaves the view as it is.
            if (!currentBounds.contains(googleLatLng)) {
                // If any corner coordinate of the visible bounds is nonzero, the camera animates
                // over cameraAnimationDuration milliseconds and keeps the current zoom. Only when
                // all four are 0.0 does it jump at once and apply zoomPitch.
                if (currentBounds.southwest.longitude != 0.0
                        || currentBounds.southwest.latitude != 0.0
                        || currentBounds.northeast.longitude != 0.0
                        || currentBounds.northeast.latitude != 0.0) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(googleLatLng),
                                    cameraAnimationDuration,
                                    null);
                } else {
                    mMap.moveCamera(CameraUpdateFactory
                            .newLatLngZoom(googleLatLng, zoomPitch));
                }
            }
        }
    }

    @Override
    public void setAllGesturesEnabled(boolean enabled) {
        if (mMap != null) {
            mMap.getUiSettings().setAllGesturesEnabled(enabled);
        }
    }

    @Override
    public String addLocationMarker(final MapLocationType locationType, boolean isDefault,
            float anchor) {
        MarkerOptions markerOptions = null;
        for (Pair<MapLocationType, MarkerOptions> markerOptionsPair : mPlaceMarkerList) {
            // On a hit nothing is added, so a cached type keeps its first icon and anchor even if
            // isDefault or anchor differ now.
            if (markerOptionsPair.first.equals(locationType)) {
                markerOptions = markerOptionsPair.second;
                break;
            }
        }

        // Nothing is cached while the map is null, so a call made before loading can still add the
        // marker later.
        if (mMap != null && markerOptions == null) {
            // The same anchor is used on both axes; for example, 0.5f centres the icon on the
            // point and 1.0f puts its bottom-right corner there.
            markerOptions = new MarkerOptions()
                    .position(getLatLngByLocation(locationType.getLocation()))
                    .icon(BitmapDescriptorFactory.fromResource(locationType.getMapIcon(isDefault)))
                    .title(locationType.getName())
                    .anchor(anchor, anchor);
            mPlaceMarkerList.add(new Pair<>(locationType, markerOptions));
            mMap.addMarker(markerOptions);
        }
        // Returns the marker title, or "" when the map is not ready and the type was never cached.
        return markerOptions != null ? markerOptions.getTitle() : "";
    }

    @Override
    public void addDefaultMarker(String location, String title) {
        // The shared options are updated even before the map is ready, so the latest location and
        // title are kept for the next call.
        mMarkerOptions.position(getLatLngByLocation(location))
                .title(title);
        if (mMap != null) {
            mMap.addMarker(mMarkerOptions);
        }
    }

    @Override
    public void setScreenSize(int width, int height) {
        // Google map doesn't need screen width and height
    }

    /**
     * This parses "lat,lng", e.g. "59.33,18.06" gives (59.33, 18.06). ",18.06" gives null because
     * one part is empty, and so does input without a second part, such as "59.33" or "59.33,".
     * Non-numeric parts throw NumberFormatException.
     */
    private LatLng getLatLngByLocation(String location) {
        String[] splitStr = location.split(",");
        LatLng latLng = null;

        // Parts after the second are ignored, so "1,2,3" gives (1.0, 2.0).
        if (splitStr.length > 1 && !TextUtils.isEmpty(splitStr[0])
                && !TextUtils.isEmpty(splitStr[1])) {
            latLng = new LatLng(Double.parseDouble(splitStr[0]), Double.parseDouble(splitStr[1]));
        }
        return latLng;
    }

    /**
     * Called when the map is ready.
     *
     * @param googleMap The GoogleMap which is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map before notifying lets the listener's calls into this delegate reach the
        // real map instead of being skipped.
        mMap = googleMap;
        mMapLoadedListener.onMapLoaded();
    }
}

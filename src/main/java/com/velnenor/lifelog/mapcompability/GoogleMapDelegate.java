/*
 * Draws place markers, default markers and polylines on a Google map held by a MapFragment, and
 * moves its camera to given coordinates. The constructor requests the map asynchronously;
 * onMapReady stores it in mMap and then notifies the load listener, and until then each call that
 * needs the map leaves it untouched. Coordinates travel as "lat,lng" strings, parsed by
 * getLatLngByLocation and rebuilt in the same form when an info window is clicked.
 * mPlaceMarkerList caches drawn places until clear() empties both the map and the cache.
 */
package com.velnenor.lifelog.mapcompability;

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
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.mapcompatibility.api.InfoWindowClickCallback;
import com.velnenor.lifelog.mapcompatibility.api.MapDelegate;
import com.velnenor.lifelog.mapcompatibility.api.MapLoadedListener;
import com.velnenor.lifelog.mapcompatibility.api.MapLocationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Delegate for Google Maps.
 */
public class GoogleMapDelegate implements MapDelegate, OnMapReadyCallback {
    private final Fragment mFragment;

    private final Context mContext;

    /**
     * One options object reused by every addDefaultMarker call; each call overwrites its position
     * and title before a marker is added from it.
     */
    private final MarkerOptions mMarkerOptions = new MarkerOptions();

    /**
     * Caches options per place so that adding the same place twice adds no second marker. Entries
     * are removed by clear().
     */
    private final List<Pair<MapLocationType, MarkerOptions>> mPlaceMarkerList = new ArrayList<Pair<MapLocationType, MarkerOptions>>();

    private GoogleMap mMap;

    private final MapLoadedListener mMapLoadedListener;

    GoogleMapDelegate(Fragment mapFragment, Context context, MapLoadedListener mapLoadedListener) {
        // The cast throws ClassCastException unless the fragment is a MapFragment; the map arrives
        // later through onMapReady, not during this call.
        MapFragment fragment = (MapFragment) mapFragment;
        fragment.getMapAsync(this);
        mContext = context;
        mFragment = mapFragment;
        mMapLoadedListener = mapLoadedListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        if (mMap != null) {
            mMap.clear();
        }
        // The cache is emptied even while the map is not ready, so later addLocationMarker calls
        // draw those places anew.
        mPlaceMarkerList.clear();
    }

    @Override
    public void addPolyLine(List<String> locations, int lineWidth, int lineColor) {
        // Fewer than two strings draw nothing. Entries that do not parse are dropped, e.g.
        // ["35.6,139.7", ",", "35.7,139.8"] gives a two-point line.
        if (locations.size() >= 2) {
            List<LatLng> latLangConvertList = new ArrayList<LatLng>();
            for (String location : locations) {
                LatLng latLng = getLatLngByLocation(location);
                if (latLng != null) {
                    latLangConvertList.add(latLng);
                }
            }
            if (mMap != null) {
                mMap.addPolyline(new PolylineOptions().addAll(latLangConvertList)
                        .width(lineWidth)
                        .color(lineColor));
            }
        }
    }

    @Override
    public void setUpClickListener(final Map<String, MapLocationType> placeInfoList,
            final InfoWindowClickCallback clickCallback) {
        if (mMap != null) {
            // Custom window: the popup layout with the marker title centred. With an empty title
            // getInfoWindow returns null, and because getInfoContents also returns null the map
            // shows its default window.
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                @SuppressLint("InflateParams")
                public View getInfoWindow(Marker marker) {
                    View innerView = null;
                    if (!TextUtils.isEmpty(marker.getTitle())) {
                        innerView = LayoutInflater.from(mContext).inflate(R.layout.popup, null);
                        final TextView tv = (TextView) innerView.findViewById(R.id.popup_location);
                        tv.setText(marker.getTitle());
                        tv.setGravity(Gravity.CENTER);
                    }
                    return innerView;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null; // return null for default window
                }
            });
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(@NonNull Marker marker) {
                    LatLng markerLocation = marker.getPosition();
                    // Rebuilds the form getLatLngByLocation parses, e.g. position 35.6/139.7
                    // becomes "35.6,139.7". It is passed with the place map and title to the
                    // callback, using the fragment's activity at click time.
                    String location = markerLocation.latitude + "," + markerLocation.longitude;
                    clickCallback.startLocationTypePickerActivity(mFragment.getActivity(), placeInfoList, location,
                            marker.getTitle());
                }
            });
        }
    }

    @Override
    public void initCamera(Handler uiHandler, final Location initLocation, float mapDistance) {
        // initLocation is read before the map check, so it must not be null even while the map is
        // not ready.
        LatLng currentLatLng = new LatLng(initLocation.getLatitude(), initLocation.getLongitude());
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, mapDistance));
        }
    }

    @Override
    public void updateViewPoint(Handler uiHandler, String locationToJump, float mapDistance,
            int cameraAnimationDuration) {
        LatLng googleLatLng = getLatLngByLocation(locationToJump);
        if (mMap != null) {
            LatLngBounds currentBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            if (!currentBounds.contains(googleLatLng)) {
                // When all four bound coordinates are zero the camera jumps to the point at zoom
                // mapDistance. Otherwise it animates there over cameraAnimationDuration
                // milliseconds and keeps the current zoom.
                if (currentBounds.southwest.longitude == 0 &&
                        currentBounds.southwest.latitude == 0 &&
                        currentBounds.northeast.longitude == 0 &&
                        currentBounds.northeast.latitude == 0) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(googleLatLng, mapDistance));
                } else {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(googleLatLng), cameraAnimationDuration, null);
                }
            }
        }
    }

    @Override
    public void setScreenSize(int width, int height) {
    }

    @Override
    public void setAllGesturesEnabled(boolean enabled) {
        if (mMap != null) {
            mMap.getUiSettings().setAllGesturesEnabled(enabled);
        }
    }

    @Override
    public String addLocationMarker(MapLocationType placeInfo, boolean useSimpleIcon, float markerIconPositionRatio) {
        MarkerOptions markerOptions = null;
        // Linear search by equals; a cached place returns its title without adding another marker.
        for (Pair<MapLocationType, MarkerOptions> option : mPlaceMarkerList) {
            if (option.first.equals(placeInfo)) {
                markerOptions = option.second;
                break;
            }
        }
        // Options are created and cached only once the map exists, so a place offered before
        // onMapReady is not remembered and yields an empty title.
        if (mMap != null && markerOptions == null) {
            markerOptions = new MarkerOptions().position(getLatLngByLocation(placeInfo.getLocation()))
                    .icon(BitmapDescriptorFactory.fromResource(placeInfo.getMapIcon(useSimpleIcon)))
                    .title(placeInfo.getName()).anchor(markerIconPositionRatio, markerIconPositionRatio);
            mPlaceMarkerList.add(new Pair<MapLocationType, MarkerOptions>(placeInfo, markerOptions));
            mMap.addMarker(markerOptions);
        }
        // Gives the place name used as marker title, or an empty string when nothing was cached or
        // drawn.
        return markerOptions != null ? markerOptions.getTitle() : "";
    }


    @Override
    public void addDefaultMarker(String location, String title) {
        // The shared options are updated even while the map is not ready, though no marker is
        // added then.
        mMarkerOptions.position(getLatLngByLocation(location)).title(title);
        if (mMap != null) {
            mMap.addMarker(mMarkerOptions);
        }
    }

    /**
     * Expects "lat,lng", e.g. "35.6,139.7" gives LatLng(35.6, 139.7). Returns null when a part is
     * empty or missing, and a non-numeric part throws NumberFormatException.
     */
    private LatLng getLatLngByLocation(String location) {
        final String[] latAndLang = location.split(",");
        if (latAndLang.length > 1
                && !TextUtils.isEmpty(latAndLang[0]) && !TextUtils.isEmpty(latAndLang[1])) {
            return new LatLng(Double.parseDouble(latAndLang[0]),
                    Double.parseDouble(latAndLang[1]));
        } else {
            return null;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before notifying, so the listener can already call methods that need
        // it.
        mMap = googleMap;
        mMapLoadedListener.onMapLoaded();
    }
}

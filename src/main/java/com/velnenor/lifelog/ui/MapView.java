package com.velnenor.lifelog.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;

import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MapItem;
import com.velnenor.lifelog.mapcompatibility.api.InfoWindowClickCallback;
import com.velnenor.lifelog.mapcompatibility.api.MapDelegate;
import com.velnenor.lifelog.mapcompatibility.api.MapLocationType;
import com.velnenor.lifelog.ui.location.LocationTypePicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each updateMap call rebuilds the polyline, the markers and the marker-to-type map from scratch
 * on the wrapped MapDelegate.
 */
public class MapView {

    private final MapDelegate mMap;

    private final boolean mEnableClick;

    private static final float DEFAULT_ZOOM = 13.0f;

    private static final float DEFAULT_ANCHOR = 0.5f;

    private final List<String> mPolyline = new ArrayList<String>();

    private final Map<String, MapLocationType> mLocationTypes =
            new HashMap<String, MapLocationType>(10);

    private final Handler mHandler;

    private static final int CAMERA_ANIMATION_DURATION = 500;

    /**
     * Packed ARGB. The 0xCC alpha leaves the line partly transparent.
     */
    private final static int POLYLINE_COLOR = 0xCC333333;

    private static final int POLYLINE_WIDTH = 14;

    private MapItem mLastItem;

    /**
     * Creates a new MapView.
     * @param handler The handler which will be used to update the GUI
     * @param map The underlying map implementation to use.
     * @param enableGestures Whether to handle map gestures (move, zoom)
     * @param enableClick Whether to handle click events on map markers
     */
    public MapView(Handler handler, MapDelegate map, boolean enableGestures, boolean enableClick) {
        mMap = map;
        mHandler = handler;
        mEnableClick = enableClick;
        mMap.setAllGesturesEnabled(enableGestures);
    }

    /**
     * Positions the camera of this MapView.
     * @param currentPos The position to position the camera around, if null no initial position of the camera will be
     *                   set
     */
    public void initCamera(Location currentPos) {
        if (currentPos != null) {
            mMap.initCamera(mHandler, currentPos, DEFAULT_ZOOM);
        }
    }

    /**
     * Updates the map with new polyline, markers, and camera position.
     * @param mapItems List of map items to add to map
     * @param locationTypes List of location types to add to map
     */
    void updateMap(List<MapItem> mapItems, List<MapLocationType> locationTypes) {

        // Clear map
        mMap.clear();
        // Everything is reset first so markers, keys and the last item from the previous update
        // never survive.
        mLocationTypes.clear();
        mPolyline.clear();
        mLastItem = null;

        // Add polyline & keep reference to last SFP
        for (MapItem item : mapItems) {
            // The item with the latest end time is kept; on a tie the earlier item in the list
            // wins. The polyline follows list order, not time order.
            if (mLastItem == null || item.getEndTime() > mLastItem.getEndTime()) {
                mLastItem = item;
            }
            mPolyline.add(item.getLocation());
        }

        // Add markers
        for (MapLocationType locationType : locationTypes) {
            boolean currentLocation = false;

            // A marker is flagged current when its name equals the latest item's type name,
            // ignoring case. That name also becomes the latest item's title, and the last match
            // wins.
            if (mLastItem != null) {
                LocationType lastLocationType = mLastItem.getLocationType();
                if (lastLocationType != null) {
                    if (lastLocationType.getName().equalsIgnoreCase(locationType.getName())) {
                        currentLocation = true;
                        mLastItem.setTitle(locationType.getName());
                    }
                }
            }
            String locationName = mMap.addLocationMarker(locationType,
                    currentLocation,
                    DEFAULT_ANCHOR);
            // Keyed by the string addLocationMarker returns, which is the key the click callback
            // later looks up. An equal key overwrites the earlier type.
            mLocationTypes.put(locationName, locationType);
        }

        if (mLastItem != null) {
            if (!TextUtils.isEmpty(mLastItem.getTitle())) {
                mMap.addDefaultMarker(mLastItem.getLocation(), mLastItem.getTitle());
            } else {
                // Placeholder title when the latest item's title is null or empty.
                mMap.addDefaultMarker(mLastItem.getLocation(), "...");
            }
            mMap.updateViewPoint(mHandler, mLastItem.getLocation(),
                    DEFAULT_ZOOM,
                    CAMERA_ANIMATION_DURATION);
        }

        // Add polyline
        if (mPolyline.size() > 0) {
            // A polyline is only added when there is at least one point.
            mMap.addPolyLine(mPolyline, POLYLINE_WIDTH, POLYLINE_COLOR);
        }

        if (mEnableClick) {
            mMap.setUpClickListener(mLocationTypes, new InfoWindowClickCallback() {
                @Override
                public void startLocationTypePickerActivity(Context context,
                        Map<String, MapLocationType> locationTypes,
                        String location, String marker) {
                    Intent intent = new Intent();
                    intent.setClass(context, LocationTypePicker.class);
                    intent.putExtra(LocationTypePicker.LOCATION_EXTRA, location);
                    // A new task is needed because the context passed in may not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    MapLocationType location_ = locationTypes.get(marker);
                    if (location_ != null) {
                        intent.putExtra(LocationTypePicker.LOCATION_TYPE_EXTRA,
                                location_.getType());
                        intent.putExtra(LocationTypePicker.LOCATION_TYPE_NAME_EXTRA,
                                location_.getName());
                        // When the marker is known, its stored location replaces the location
                        // argument.
                        intent.putExtra(LocationTypePicker.LOCATION_EXTRA,
                                location_.getLocation());
                    }
                    context.startActivity(intent);
                }
            });
        }
    }

    public void setScreenSize(int width, int height) {
        mMap.setScreenSize(width, height);
    }
}

/*
 * Draws a list of ActivitySegment items on a Google map fragment. Each movement item becomes a
 * clickable polyline and each place item a single point plus an icon marker. One item at a time
 * can be highlighted by redrawing its line at double width and moving the camera to it. The
 * constructor requests the map asynchronously, so updateMap only stores items until onMapReady
 * arrives. setupMap then fetches an optional current location on a background thread, wires the
 * click listeners and draws the stored items. Polylines are keyed by item index in mPolylineMap,
 * which turns clicks into item positions for the ItemSelectedListener, and camera moves are
 * serialized through mRunning, mNextBounds and one shared callback.
 */
package com.velnenor.lifelog.ui.location;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.utils.LocationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapHandler implements OnMapReadyCallback {

    private static final String LOG_TAG = MapHandler.class.getName();

    /**
     * Width of an unselected line; the selected line is drawn at twice this.
     */
    private static final int POLYLINE_WIDTH = 8;
    /**
     * ANDed with an activity's primary color, so the RGB bytes pass through unchanged and only the
     * alpha byte is masked.
     */
    private static final int POLYLINE_ALPHA = 0xADFFFFFF;
    private static final int SNACKBAR_DURATION_MS = 10000;

    /**
     * Compared with LocationUtils.getDistance between the bounds' corners; at or below it the
     * camera centers at DEFAULT_ZOOM instead of fitting the bounds, so a single point or a tiny
     * area gets a fixed zoom.
     */
    private static final int MIN_DISTANCE_FOR_USING_BOUNDS = 100;

    /**
     * Used for both axes, which centers each place icon on its position.
     */
    private static final float DEFAULT_ANCHOR = 0.5f;
    private static final float DEFAULT_ZOOM = 17f;

    private static final int CAMERA_ANIMATION_DURATION = 800;

    /**
     * When true, every item whose options hold exactly one point also gets a default marker.
     */
    private final boolean mShowMarker;
    private final ItemSelectedListener mListener;
    private final MapClickListener mMapClickListener;
    /**
     * Item index to the polyline currently drawn for it; a selection redraw replaces the entry
     * with a new Polyline, so lookups by polyline id must go through this map.
     */
    private final SparseArray<Polyline> mPolylineMap = new SparseArray<>();
    /**
     * Points of all drawn lines, used to fit the camera to everything; only updateMap(List,
     * boolean) clears it.
     */
    private final List<LatLng> mPolylineMapPoints = new ArrayList<>();

    private Location mCurrentLocation;
    /**
     * -1 means no item is highlighted.
     */
    private int mSelectedIndex = -1;
    private GoogleMap mGoogleMap;
    private final Context mContext;
    private final int mMapPolylinePadding;
    private final int mLatLngBoundsPadding;
    private final boolean mShouldGetCurrentLocation;
    /**
     * At most one queued fit-to-bounds request; a newer request replaces it.
     */
    private LatLngBounds mNextBounds;
    /**
     * True while an animation started here is in flight; only mCancellableCallback clears it.
     */
    private boolean mRunning;
    /**
     * The items last passed in, kept even before the map is ready so setupMap can draw them.
     */
    private final List<ActivitySegment> mItemList = new ArrayList<>();
    /**
     * One entry per distinct place LocationType with the marker options built for it; rebuilt on
     * each updateMap(List, boolean).
     */
    private final List<Pair<LocationType, MarkerOptions>> mPlaceMarkerList = new ArrayList<>();
    private final ImageView mToggleMapButton;
    private boolean mMapTypeSatellite;

    public MapHandler(@NonNull Activity activity, FragmentManager fragmentManager,
            @Nullable ItemSelectedListener listener,
            @IdRes int fragmentId, int mapPolylinePadding, int latLngBoundsPadding,
            @Nullable MapClickListener mapClickListener,
            boolean showMarker, boolean getCurrentLocation) {
        mShouldGetCurrentLocation = getCurrentLocation;
        // Asking for the map here means onMapReady can arrive after updateMap calls, which then
        // only store the items.
        MapFragment fm = (MapFragment) fragmentManager.findFragmentById(fragmentId);
        fm.getMapAsync(this);
        mListener = listener;
        // The application context is kept rather than the Activity, which is why the intents
        // started from it add FLAG_ACTIVITY_NEW_TASK.
        mContext = activity.getApplicationContext();
        mMapPolylinePadding = mapPolylinePadding;
        mLatLngBoundsPadding = latLngBoundsPadding;
        mMapClickListener = mapClickListener;
        mShowMarker = showMarker;
        mToggleMapButton = (ImageView) activity.findViewById(R.id.toggle_map_type);
        // Both buttons are optional in the layout; without them no listener is set.
        if (mToggleMapButton != null) {
            mToggleMapButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick (View v){
                    toggleMapType();
                }
            });
        }
        ImageView resetButton = (ImageView) activity.findViewById(R.id.reset_zoom);
        if (resetButton != null) {
            resetButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fits the camera back to every drawn point; with nothing drawn getBounds
                    // gives null and the camera falls back to the current location, if one is
                    // known.
                    updateViewPoint(getBounds(mPolylineMapPoints));
                }
            });
        }

        checkLocationSetting(activity);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        setupMap();
    }

    /**
     * Adds a new item and updates the map.
     * @param item Item to add.
     */
    public void addItem(@NonNull ActivitySegment item) {
        // A copy is needed because updateMap(List, boolean) clears mItemList before refilling it
        // from the argument; the new item takes the next index, so the current selection stays
        // valid.
        List<ActivitySegment> items = new ArrayList<>(mItemList);
        items.add(item);
        updateMap(items, false);
    }

    /**
     * Update with a new list of items.
     * @param itemList List of items to update the map with.
     * @param resetCameraPosition Set this to true to reset the camera view to cover the entire list of items.
     */
    void updateMap(@NonNull List<ActivitySegment> itemList, boolean resetCameraPosition) {
        if (mGoogleMap != null) {
            // An empty previous list means nothing has been framed yet, so the camera is reset
            // whatever the caller asked.
            if (mItemList.isEmpty()) {
                resetCameraPosition = true;
            }
            mItemList.clear();
            mItemList.addAll(itemList);
            // Emptying mPolylineMap is what makes updateMap() rebuild every line from scratch.
            mPolylineMap.clear();
            mPolylineMapPoints.clear();
            mPlaceMarkerList.clear();
            // Items sharing a LocationType collapse into one marker in addLocationMarker.
            for (ActivitySegment item : itemList) {
                addLocationMarker(item.getLocationType());
            }
            updateMap();
            if (resetCameraPosition) {
                // All lines were just drawn thin, so this only drops the old index, and the fit to
                // all points follows.
                setSelected(true, -1);
                updateViewPoint(getBounds(mPolylineMapPoints));
            } else {
                // The index is cleared first so setSelected sees a change, widens the freshly
                // drawn thin line again and frames it; with -1 nothing happens.
                int position = mSelectedIndex;
                mSelectedIndex = -1;
                setSelected(true, position);
            }
        } else {
            // Without a map only the items are kept; setupMap draws them once the map arrives.
            mItemList.clear();
            mItemList.addAll(itemList);
        }
    }

    private void setupMap() {
        if (mGoogleMap != null) {
            // Map padding also offsets every later camera fit, so the framed lines stay clear of
            // the bottom mMapPolylinePadding pixels.
            mGoogleMap.setPadding(0, 0, 0, mMapPolylinePadding);
            new AsyncTask<Void, Void, Location>() {
                @Override
                protected Location doInBackground(Void... params) {
                    // The location lookup runs off the main thread; with the flag off the result
                    // is null and mCurrentLocation stays unset.
                    return mShouldGetCurrentLocation ? LocationUtils.getLocation(mContext) : null;
                }

                @Override
                protected void onPostExecute(Location result) {
                    if (result != null) {
                        mCurrentLocation = result;
                    }
                    mGoogleMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
                        @Override
                        public void onPolylineClick(Polyline polyline) {
                            // -1 when the id belongs to no line in mPolylineMap.
                            final int key = getKeyForPolyline(polyline.getId());
                            // A MapClickListener takes the click for itself and nothing is
                            // selected.
                            if (mMapClickListener != null) {
                                mMapClickListener.onMapClicked();
                            } else if (mListener != null) {
                                mListener.itemSelected(true, key);
                                setSelected(true, key);
                            }
                        }
                    });

                    mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            if (mMapClickListener != null) {
                                mMapClickListener.onMapClicked();
                            } else if (mListener != null) {
                                mListener.itemSelected(false, mSelectedIndex);
                            }
                            // Deselection runs even when a MapClickListener is set: it thins the
                            // highlighted line, reframes all points and leaves the index at -1.
                            setSelected(false, mSelectedIndex);
                        }
                    });
                    // A copy is passed because the called method clears mItemList before refilling
                    // it; true forces a fit to all points.
                    updateMap(new ArrayList<>(mItemList), true);
                }
            }.execute();
        }
    }

    private void checkLocationSetting(@NonNull Activity activity) {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // Starts true so that any exception from isProviderEnabled leaves it true and no prompt is
        // shown.
        boolean gps_enabled = true;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            // gps provider does not exist, ignore.
        }
        if (!gps_enabled) {
            final Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                    R.string.toast_location_off, SNACKBAR_DURATION_MS);
            snackbar.setAction(R.string.dialog_button_go_there,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.setAction("", null);
                            snackbar.dismiss();
                            Intent locSettingIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Required because mContext is the application context, not an
                            // Activity.
                            locSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(locSettingIntent);
                        }
                    });
            snackbar.show();
        }
    }

    private void updateMap() {
        if (mGoogleMap != null) {
            // Entries are keyed by options index, which equals item index because
            // getPolylineOptionsList emits one options object per item, empty ones included.
            if (mPolylineMap.size() == 0) {
                List<PolylineOptions> options = getPolylineOptionsList(mItemList);
                // Removes every polyline and marker on the map, place markers included, which is
                // why those are re-added below.
                mGoogleMap.clear();
                if (options.size() > 0) {
                    for (int index = 0; index < options.size(); index++) {
                        if (mShowMarker && options.get(index).getPoints().size() == 1) {
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(options.get(index).getPoints().get(0));
                            mGoogleMap.addMarker(markerOptions);
                        }
                        Polyline addedPolyline = mGoogleMap.addPolyline(options.get(index));
                        mPolylineMap.put(index, addedPolyline);
                    }
                    // Collects the new lines' points for fitting the camera to all of them.
                    addPolylinePointsToList();
                }
            }
            // Marker ids exist only after adding, so the id to LocationType map is built here and
            // captured by the listeners in setUpInfoWindow.
            final Map<String, LocationType> locationTypes = new HashMap<>();
            for (int i = 0; i < mPlaceMarkerList.size(); i++) {
                Marker marker = mGoogleMap.addMarker(mPlaceMarkerList.get(i).second);
                String id = marker.getId();
                locationTypes.put(id, mPlaceMarkerList.get(i).first);
            }
            setUpInfoWindow(locationTypes);
        }
    }

    private void setUpInfoWindow(final Map<String, LocationType> locationTypes) {

        if (mGoogleMap != null) {
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    LatLng latLng = marker.getPosition();
                    Intent intent = new Intent();
                    intent.setClass(mContext, LocationTypePicker.class);
                    intent.putExtra("location", latLng);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // For a place marker the extras carry its type and name, and its stored
                    // location string replaces the LatLng put under "location" above.
                    LocationType clickedLocationType = locationTypes.get(marker.getId());
                    if (clickedLocationType != null) {
                        intent.putExtra("location_type",
                                clickedLocationType.getType());
                        intent.putExtra("location_type_name",
                                clickedLocationType.getName());
                        intent.putExtra("location",
                                clickedLocationType.getLocation());
                    }

                    mContext.startActivity(intent);
                }
            });

            //Focus on polyline when clicking the marker
            mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (mMapClickListener == null) {
                        // Default single-point markers have no entry here, give null and select
                        // nothing.
                        final LocationType clickedLocationType = locationTypes.get(marker.getId());

                        // Selects the first item whose LocationType equals the marker's.
                        for (int sessionIndex = 0; sessionIndex < mItemList.size(); sessionIndex++) {
                            LocationType locationType = mItemList.get(sessionIndex)
                                    .getLocationType();

                            if (locationType != null && locationType.equals(clickedLocationType)) {
                                if (mListener != null) {
                                    mListener.itemSelected(true, sessionIndex);
                                }
                                setSelected(true, sessionIndex);
                                break;
                            }
                        }
                    } else {
                        mMapClickListener.onMapClicked();
                    }
                    // Returning false keeps the map's default marker behavior, which moves the
                    // camera to the marker and opens its info window.
                    return false;
                }
            });
        }
    }

    /**
     * Produces one PolylineOptions per item. Movement items become lines. Place items become one
     * point. Items with neither, and place items without a LatLng, become empty options so that
     * later indices stay aligned.
     */
    private static List<PolylineOptions> getPolylineOptionsList(
            @NonNull List<ActivitySegment> items) {
        List<PolylineOptions> polylineOptionsList = new ArrayList<>();
        if (items != null && items.size() != 0) {
            for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                ActivitySegment item = items.get(itemIndex);
                List<MoveLocation> locationList = item.getLocations();
                boolean isLocationType = item.getLocationType() != null;
                // A movement item has locations and no LocationType; the bridging points below
                // join its line to its neighbours'.
                if (!locationList.isEmpty() && !isLocationType) {
                    List<LatLng> sessionLatLng = new ArrayList<>();
                    if (itemIndex > 0) {
                        ActivitySegment prevItem = items.get(itemIndex - 1);
                        List<MoveLocation> prevLocList = prevItem.getLocations();
                        if (prevLocList.size() > 0) {
                            MoveLocation prevLocation = prevLocList.get(
                                    prevLocList.size() - 1);
                            long prevLocEndTime = prevLocation.getEndTimeLong();
                            long nextLocStartTime = item.getLocations().get(0)
                                    .getStartTimeLong();

                            // Prepends the previous fix when this item's first fix lies further
                            // from the boundary. Example: previous item ends at 1000 with its last
                            // fix ending at 990, this item starts at 1000 with its first fix at
                            // 1020; 1020 - 1000 = 20 > 1000 - 990 = 10, so the previous fix is
                            // prepended.
                            if (nextLocStartTime - prevItem.getToTime()
                                    > item.getFromTime() - prevLocEndTime) {
                                LatLng prevLatLng = prevLocation.getLatLng();
                                if (prevLatLng != null) {
                                    sessionLatLng.add(prevLatLng);
                                }
                            }
                        }
                    }

                    for (int i = 0; i < locationList.size(); i++) {
                        MoveLocation location = locationList.get(i);
                        LatLng latLng = location.getLatLng();
                        if (latLng != null) {
                            sessionLatLng.add(latLng);
                        }
                    }
                    if (itemIndex + 1 < items.size()) {
                        ActivitySegment nextSession = items.get(itemIndex + 1);
                        List<MoveLocation> nextLocList = nextSession.getLocations();
                        if (nextLocList.size() > 0) {
                            MoveLocation nextLocation = nextLocList.get(0);
                            // The last location is used for its time even when its LatLng is null.
                            long prevLocEndTime = locationList.get(
                                    locationList.size() - 1).getEndTimeLong();
                            long nextLocStartTime = nextLocation.getStartTimeLong();

                            // Appends the next item's first fix when it is nearer the next item's
                            // start. Example: next item from 2000 with its first fix at 2005, this
                            // item to 2000 with its last fix ending at 1980; 5 < 20, so the line
                            // reaches that fix.
                            if (nextLocStartTime - nextSession.getFromTime()
                                    < item.getToTime() - prevLocEndTime) {
                                LatLng latLng = nextLocation.getLatLng();
                                if (latLng != null) {
                                    sessionLatLng.add(latLng);
                                }
                            }
                        }
                    }

                    int color = (item.getActivityType().getPrimaryColor() & POLYLINE_ALPHA);
                    PolylineOptions polylineOptions = (new PolylineOptions())
                            .addAll(sessionLatLng).width(POLYLINE_WIDTH)
                            .color(color).clickable(true);
                    polylineOptionsList.add(polylineOptionsList.size(), polylineOptions);

                } else if (isLocationType) {
                    // A place item is one point at its LocationType's LatLng; these options set no
                    // width, color or clickable flag.
                    LatLng locationTypeLatLng = item.getLocationType().getLatLng();
                    if (locationTypeLatLng != null) {
                        polylineOptionsList.add(polylineOptionsList.size(),
                                new PolylineOptions().add(locationTypeLatLng));
                    } else {
                        polylineOptionsList.add(polylineOptionsList.size(), new PolylineOptions());
                    }
                } else {
                    polylineOptionsList.add(polylineOptionsList.size(), new PolylineOptions());
                }
            }
        }
        return polylineOptionsList;
    }

    /**
     * Linear search over values, since the map is keyed by item index rather than id.
     */
    private int getKeyForPolyline(String polylineId) {
        if (mPolylineMap.size() != 0) {
            for (int i = 0; i < mPolylineMap.size(); i++) {
                if (polylineId.equals(mPolylineMap.valueAt(i).getId())) {
                    return mPolylineMap.keyAt(i);
                }
            }
        }
        return -1;
    }

    /**
     * With updateView, moves the highlight from mSelectedIndex to position and frames it, and a
     * repeat of the current position does nothing. Without it, only a matching current selection
     * is undone, and the index always ends at -1. Each redraw removes and re-adds a line, so it
     * gets a new id and replaces its map entry.
     */
    void setSelected(boolean updateView, int position) {
        if (mGoogleMap != null) {
            if (updateView) {
                if (position != mSelectedIndex) {
                    if (mSelectedIndex != -1) {
                        Polyline previouslySelected = mPolylineMap.get(mSelectedIndex);
                        if (previouslySelected != null) {
                            previouslySelected.remove();
                            mPolylineMap.put(mSelectedIndex, mGoogleMap.addPolyline(
                                    new PolylineOptions()
                                            .addAll(previouslySelected.getPoints())
                                            .width(POLYLINE_WIDTH)
                                            .color(previouslySelected.getColor())
                                            .clickable(true)));
                        }
                    }
                    if (position != -1) {
                        // A position with no drawn line widens nothing, yet mSelectedIndex still
                        // becomes that position and the camera stays put.
                        Polyline selectedPolyline = mPolylineMap.get(position);
                        if (selectedPolyline != null) {
                            selectedPolyline.remove();
                            mPolylineMap.put(position, mGoogleMap.addPolyline(
                                    new PolylineOptions()
                                            .addAll(selectedPolyline.getPoints())
                                            .width(POLYLINE_WIDTH * 2)
                                            .color(selectedPolyline.getColor())
                                            .clickable(true)));
                        }
                    }
                    // Re-appends every line's points; the repeated entries leave the bounds built
                    // from the list unchanged.
                    addPolylinePointsToList();

                    mSelectedIndex = position;
                    if (position != -1) {
                        Polyline selectedPolyline = mPolylineMap.get(position);
                        if (selectedPolyline != null) {
                            updateViewPoint(getBounds(selectedPolyline));
                        }
                    } else {
                        updateViewPoint(getBounds(mPolylineMapPoints));
                    }
                }
            } else {
                if (position == mSelectedIndex && mSelectedIndex != -1) {
                    Polyline previouslySelected = mPolylineMap.get(mSelectedIndex);
                    if (previouslySelected != null) {
                        previouslySelected.remove();
                        mPolylineMap.put(mSelectedIndex, mGoogleMap.addPolyline(
                                new PolylineOptions()
                                        .addAll(previouslySelected.getPoints())
                                        .width(POLYLINE_WIDTH)
                                        .color(previouslySelected.getColor())
                                        .clickable(true)));
                        addPolylinePointsToList();
                        updateViewPoint(getBounds(mPolylineMapPoints));
                    }
                }
                mSelectedIndex = -1;
            }
        }
    }

    private void addPolylinePointsToList() {
        // Appends without clearing; updateMap(List, boolean) clears the list before a rebuild.
        for (int i = 0; i < mPolylineMap.size(); i++) {
            mPolylineMapPoints.addAll(mPolylineMap.valueAt(i).getPoints());
        }
    }

    private static LatLngBounds getBounds(Polyline polyline) {
        return getBounds(polyline.getPoints());
    }

    /**
     * Null for an empty list, since LatLngBounds.Builder.build throws when no point was included.
     */
    private static LatLngBounds getBounds(final List<LatLng> polylinePoints) {
        boolean hasPoints = false;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng polylinePoint : polylinePoints) {
            builder.include(polylinePoint);
            hasPoints = true;
        }
        return hasPoints ? builder.build() : null;
    }

    /**
     * Large bounds are fitted with padding; small or null bounds center at DEFAULT_ZOOM on the
     * bounds' center, or on mCurrentLocation when bounds are null. While an animation runs, a
     * large request is queued but a small or null one is dropped.
     */
    private void updateViewPoint(@Nullable LatLngBounds bounds) {
        if (mGoogleMap != null) {
            if (bounds != null
                    && LocationUtils.getDistance(bounds.northeast, bounds.southwest)
                    > MIN_DISTANCE_FOR_USING_BOUNDS) {
                if (!mRunning) {
                    mRunning = true;
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                            mLatLngBoundsPadding);
                    mGoogleMap.animateCamera(cameraUpdate,
                            CAMERA_ANIMATION_DURATION, mCancellableCallback);
                } else {
                    // Only the newest queued bounds survive until the running animation finishes.
                    mNextBounds = bounds;
                }
            } else {
                if (!mRunning) {
                    LatLng latLng = null;
                    if (bounds != null) {
                        latLng = bounds.getCenter();
                    } else if (mCurrentLocation != null) {
                        latLng = new LatLng(mCurrentLocation.getLatitude(),
                                mCurrentLocation.getLongitude());
                    }

                    if (latLng != null) {
                        // Set only when an animation starts: its callback is what clears it.
                        mRunning = true;
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng,
                                DEFAULT_ZOOM);
                        mGoogleMap.animateCamera(cameraUpdate, CAMERA_ANIMATION_DURATION,
                                mCancellableCallback);
                    }
                }
            }
        }
    }

    /**
     * Adds at most one marker per distinct LocationType; null types, types whose location string
     * gives no LatLng and types without a map icon get none.
     */
    private void addLocationMarker(LocationType locationType) {
        MarkerOptions markerOptions = null;
        for (Pair<LocationType, MarkerOptions> pair : mPlaceMarkerList) {
            // pair.first is never null, because entries are only added for a non-null
            // locationType.
            if (pair.first.equals(locationType)) {
                markerOptions = pair.second;
                break;
            }
        }

        LatLng latLng = null;
        if (locationType != null) {
            latLng = getLatLngByLocation(locationType.getLocation());
        }
        // A non-null latLng implies a non-null locationType, so the calls below only reach a real
        // type.
        if (markerOptions == null && latLng != null && locationType.getMapIcon() != 0) {
            try {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(
                        locationType.getMapIcon());
                markerOptions = (new MarkerOptions()).position(latLng).icon(icon)
                        .title(locationType.getName()).anchor(DEFAULT_ANCHOR, DEFAULT_ANCHOR);
                mPlaceMarkerList.add(new Pair<>(locationType, markerOptions));
            } catch (NullPointerException e) {
                Logger.e(LOG_TAG, "Exception when calling BitmapDesciptorFactory: "
                        + e.getMessage());
            }
        }
    }

    /**
     * Expects "lat,lng", e.g. "59.3,18.0". An empty side or a missing comma gives null. A
     * non-numeric side throws here.
     */
    private LatLng getLatLngByLocation(String location) {
        LatLng latLng;
        // The -1 limit keeps trailing empty fields; fields after the second are ignored, so
        // "1,2,3" gives 1 and 2.
        String[] split = location.split(",", -1);
        if (split.length > 1 && !TextUtils.isEmpty(split[0]) && !TextUtils.isEmpty(split[1])) {
            latLng = new LatLng(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
        } else {
            latLng = null;
        }
        return latLng;
    }

    private void toggleMapType() {
        // mToggleMapButton is non-null here because this method is only reached from that button's
        // own listener.
        if (mGoogleMap != null) {
            if (mMapTypeSatellite) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mToggleMapButton.setImageResource(R.drawable.map_toggle_satellite);
            } else {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                mToggleMapButton.setImageResource(R.drawable.map_toggle_map);
            }
            mMapTypeSatellite = !mMapTypeSatellite;
        }
    }

    /**
     * Shared by every animation started here: onFinish chains at most one queued fit and clears
     * mRunning only when nothing is queued, so two animations never run at once.
     */
    private final GoogleMap.CancelableCallback mCancellableCallback
            = new GoogleMap.CancelableCallback() {
        @Override
        public void onFinish() {
            if (mGoogleMap != null) {
                if (mNextBounds != null) {
                    try {
                        CameraUpdate cameraUpdate =
                                CameraUpdateFactory.newLatLngBounds(mNextBounds,
                                        mLatLngBoundsPadding);
                        // Passing this makes the chained animation report back here, so a fit
                        // queued during it runs next.
                        mGoogleMap.animateCamera(cameraUpdate,
                                CAMERA_ANIMATION_DURATION, this);
                    } catch (NullPointerException e) {
                        Logger.e(LOG_TAG, "Exception when calling CameraUpdateFactory: "
                                + e.getMessage());
                    }
                    mNextBounds = null;
                } else {
                    mRunning = false;
                }
            }
        }

        @Override
        public void onCancel() {
            // A cancelled animation also drops any queued fit, so the next updateViewPoint call
            // starts fresh.
            mNextBounds = null;
            mRunning = false;
        }
    };

    /**
     * When supplied, polyline and marker clicks are forwarded here instead of selecting items, and
     * map taps are forwarded before the deselection.
     */
    public interface MapClickListener {
        void onMapClicked();
    }
}

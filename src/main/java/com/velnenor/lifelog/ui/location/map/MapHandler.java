/*
 * Shows sessions on a Google Map as coloured, clickable polylines and saved places as icon
 * markers, lets the user select a session, and animates the camera to fit what is shown. The
 * constructor requests the map asynchronously and wires the optional buttons. Once onMapReady
 * stores the map, setupMap fetches the current location off the main thread, installs click
 * listeners and replays the stored sessions and places through the public updateMap. The private
 * updateMap draws one polyline per session, keyed by its list index, and re-adds place markers.
 * setSelected swaps a polyline for a thicker or thinner copy, and updateViewPoint runs one camera
 * animation at a time, keeping only the latest pending bounds in mNextBounds.
 */
package com.velnenor.lifelog.ui.location.map;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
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
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.ui.location.ItemSelectedListener;
import com.velnenor.lifelog.ui.location.LocationTypePicker;
import com.velnenor.lifelog.ui.location.Session;
import com.velnenor.lifelog.utils.LocationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapHandler implements OnMapReadyCallback {

    private static final String LOG_TAG = MapHandler.class.getName();

    /**
     * ANDed with the activity colour, this mask keeps the RGB bits and caps alpha at 0xAD; for
     * example, 0xFF2196F3 & 0xADFFFFFF gives 0xAD2196F3.
     */
    private static final int POLYLINE_ALPHA = 0xADFFFFFF;
    private static final int SNACKBAR_DURATION_MS = 10000;
    /**
     * Unselected polylines use this width, and the selected one is drawn at twice it (16).
     */
    private static final int POLYLINE_WIDTH = 8;
    private static final int CAMERA_ANIMATION_DURATION = 800;
    /**
     * Zoom used when there are no bounds or the bounds are too small to fit, so the camera centres
     * on a point instead.
     */
    private static final float DEFAULT_ZOOM = 17;
    /**
     * An anchor of 0.5 on both axes centres the place icon on its position.
     */
    private static final float DEFAULT_ANCHOR = 0.5f;
    /**
     * Bounds are fitted only when LocationUtils.getDistance between their northeast and southwest
     * corners exceeds this value; smaller ones are centred at DEFAULT_ZOOM.
     */
    private static final int MIN_DISTANCE_FOR_USING_BOUNDS = 100;

    /**
     * When one is supplied, clicks on polylines, markers and the map are forwarded to it instead
     * of selecting a session.
     */
    public interface MapClickListener {
        void onMapClicked();
    }

    private final Context mContext;

    /**
     * Null until onMapReady, and every drawing method checks it, so calls made before then only
     * store data.
     */
    private GoogleMap mGoogleMap;
    /**
     * Latest bounds requested while an animation was running; mCancellableCallback consumes it in
     * onFinish, and a newer request replaces it.
     */
    private LatLngBounds mNextBounds;
    /**
     * Fallback camera target when updateViewPoint receives no bounds.
     */
    private Location mCurrentLocation;
    /**
     * True while a camera animation started here is in flight; it gates whether new bounds animate
     * now or wait in mNextBounds.
     */
    private boolean mRunning;

    private final ItemSelectedListener mListener;
    private final MapClickListener mMapClickListener;

    private final boolean mShouldGetCurrentLocation;
    /**
     * Applied as bottom map padding in setupMap.
     */
    private final int mMapPolylinePadding;
    private final int mLatLngBoundsPadding;
    private final boolean mShowMarker;

    private final ImageView mToggleMapButton;
    private boolean mMapTypeSatellite;

    /**
     * Key is the session's index in mSessionList, which matches the PolylineOptions index from
     * getPolylineOptionsList. An empty map tells the private updateMap to rebuild every polyline.
     */
    private final Map<Integer, Polyline> mPolylineMap = new HashMap<>();
    /**
     * Points of the drawn polylines, used to fit all sessions at once; addPolylinePointsToList
     * appends to it.
     */
    private final List<LatLng> mPolylineMapPoints = new ArrayList<>();
    /**
     * Index of the thickened polyline, or -1 when none is selected.
     */
    private int mSelectedIndex = -1;
    private final List<Session> mSessionList = new ArrayList<>();
    /**
     * Marker options per place, kept so the markers can be re-added after GoogleMap.clear() wipes
     * the map.
     */
    private final List<Pair<LocationType, MarkerOptions>> mPlaceMarkerList = new ArrayList<>();
    /**
     * Places of the latest updateMap call, drawn again once the map is set up.
     */
    private final List<LocationType> mPlaces = new ArrayList<>();

    /**
     * Chains camera moves: onFinish starts the pending bounds with itself as the callback, and the
     * following onFinish finds none and clears mRunning.
     */
    private final GoogleMap.CancelableCallback mCancellableCallback = new GoogleMap.CancelableCallback() {
        @Override
        public void onFinish() {
            if (mGoogleMap != null) {
                if (mNextBounds != null) {
                    try {
                        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
                                mNextBounds, mLatLngBoundsPadding);
                        mGoogleMap.animateCamera(update, CAMERA_ANIMATION_DURATION, this);
                    } catch (NullPointerException e) {
                        Logger.e(LOG_TAG, "Exception when calling CameraUpdateFactory: " +
                                e.getMessage());
                    }
                    // Cleared after starting the queued animation, so the next onFinish ends the
                    // chain.
                    mNextBounds = null;
                } else {
                    mRunning = false;
                }
            }
        }

        @Override
        public void onCancel() {
            // A cancelled animation drops any queued bounds and frees the camera for the next
            // request.
            mNextBounds = null;
            mRunning = false;
        }
    };

    public MapHandler(Activity activity, FragmentManager fragmentManager,
            ItemSelectedListener listener, int mapFragmentId, int mapPolylinePadding,
            int latLngBoundsPadding, MapClickListener mapClickListener, boolean showMarker,
            boolean shouldGetCurrentPosition) {
        mShouldGetCurrentLocation = shouldGetCurrentPosition;
        // The map arrives later in onMapReady; until then updateMap only stores the sessions and
        // places.
        MapFragment mapFragment = (MapFragment) fragmentManager.findFragmentById(mapFragmentId);
        mapFragment.getMapAsync(this);
        mListener = listener;
        // Activities are started from this application context, which is why the intents built
        // here add FLAG_ACTIVITY_NEW_TASK.
        mContext = activity.getApplicationContext();
        mMapPolylinePadding = mapPolylinePadding;
        mLatLngBoundsPadding = latLngBoundsPadding;
        mMapClickListener = mapClickListener;
        mShowMarker = showMarker;

        mToggleMapButton = (ImageView) activity.findViewById(R.id.toggle_map_type);
        // The layout may lack this button, in which case findViewById returns null and no listener
        // is set.
        if (mToggleMapButton != null) {
            mToggleMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMapType();
                }
            });
        }

        final ImageView mResetZoomButton = (ImageView) activity.findViewById(R.id.reset_zoom);
        if (mResetZoomButton != null) {
            mResetZoomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fits all drawn points. With no points, getBounds returns null and
                    // updateViewPoint centres on the current location instead.
                    updateViewPoint(getBounds(mPolylineMapPoints));
                }
            });
        }

        checkLocationSetting(activity);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Drawing can only start here, so setupMap replays whatever was stored before the map
        // existed.
        mGoogleMap = googleMap;
        setupMap();
    }

    /**
     * Appends a session and empties mPolylineMap so the private updateMap redraws every polyline;
     * place markers come back from mPlaceMarkerList, which is kept.
     */
    public void addSession(Session session) {
        mSessionList.add(session);
        mPolylineMap.clear();
        mPolylineMapPoints.clear();
        updateMap();
        // The rebuilt polylines are all thin, so the selection is applied again.
        final int index = mSelectedIndex;
        mSelectedIndex = -1;
        setSelected(true, index);
    }

    /**
     * Places are stored even before the map is ready so setupMap can replay them. Reset is forced
     * when no sessions were shown before the call; for example, the first call after the map is
     * ready with an empty list fits the camera to all points.
     */
    public void updateMap(List<Session> sessions, List<LocationType> places, boolean reset) {
        mPlaces.clear();
        mPlaces.addAll(places);
        if (mGoogleMap != null) {
            reset |= mSessionList.isEmpty();
            mSessionList.clear();
            mSessionList.addAll(sessions);
            mPolylineMap.clear();
            mPolylineMapPoints.clear();
            // Cleared so the markers are rebuilt from the new places rather than the previous
            // ones.
            mPlaceMarkerList.clear();

            for (LocationType place : places) {
                addLocationMarker(place);
            }

            updateMap();

            if (reset) {
                // If nothing was selected, setSelected does nothing, hence the explicit fit below.
                // If session k was selected, setSelected already fits all; this second request
                // then finds mRunning true and waits in mNextBounds.
                setSelected(true, -1);
                updateViewPoint(getBounds(mPolylineMapPoints));
            } else {
                final int index = mSelectedIndex;
                mSelectedIndex = -1;
                // clear the index so that the previous selection is applied again
                setSelected(true, index);
            }
        } else {
            // Without a map only the sessions are kept; setupMap later calls updateMap with reset
            // true.
            mSessionList.clear();
            mSessionList.addAll(sessions);
        }
    }

    private void setupMap() {
        if (mGoogleMap != null) {
            // Bottom padding keeps map content clear of that part of the map view.
            mGoogleMap.setPadding(0, 0, 0, mMapPolylinePadding);
            // The location lookup runs in doInBackground, and onPostExecute runs on the main
            // thread where the map may be touched; listeners exist only after it completes.
            new AsyncTask<Void, Void, Location>() {
                @Override
                protected Location doInBackground(Void... params) {
                    return mShouldGetCurrentLocation
                            ? LocationUtils.getLocation(mContext)
                            : null;
                }

                @Override
                protected void onPostExecute(Location result) {
                    if (result != null) {
                        // A null result keeps any earlier location as the camera fallback.
                        mCurrentLocation = result;
                    }
                    mGoogleMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
                        @Override
                        public void onPolylineClick(Polyline polyline) {
                            // Yields -1 when the polyline is not in mPolylineMap.
                            final int key = getKeyForPolyline(polyline.getId());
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
                            // Runs even when a MapClickListener handled the click, so any
                            // selection is always cleared.
                            setSelected(false, mSelectedIndex);
                        }
                    });

                    // Copies are passed because updateMap clears mSessionList and mPlaces before
                    // adding from its arguments; passing the fields themselves would empty them.
                    updateMap(new ArrayList<>(mSessionList), new ArrayList<>(mPlaces), true);
                }
            }.execute();
        }
    }

    /**
     * Shows a snackbar whose action opens the system location settings when the GPS provider is
     * off.
     */
    private void checkLocationSetting(final Activity activity) {
        final LocationManager manager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled;

        try {
            isGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            // If the provider check throws, GPS is treated as enabled and no snackbar is shown.
            isGPSEnabled = true;
        }

        if (!isGPSEnabled) {
            final Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                    R.string.toast_location_off, SNACKBAR_DURATION_MS);
            snackbar.setAction(R.string.dialog_button_go_there,
                    new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.setAction("", null);
                    snackbar.dismiss();
                    Intent locSettingIntent = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Needed because the activity is started from the application context, not the
                    // activity.
                    locSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(locSettingIntent);
                }
            });
            snackbar.show();
        }
    }

    private void updateMap() {
        if (mGoogleMap != null) {
            // Polylines are redrawn only when mPolylineMap is empty; both callers clear it
            // beforehand.
            if (mPolylineMap.isEmpty()) {

                final List<PolylineOptions> optionsList = getPolylineOptionsList(mSessionList);

                // Removes every polyline and marker, which is why place markers are re-added below
                // on each call.
                mGoogleMap.clear();

                if (optionsList.size() > 0) {
                    for (int index = 0; index < optionsList.size(); index++) {
                        // A session with exactly one point also gets a default marker when
                        // mShowMarker is set.
                        if (mShowMarker && optionsList.get(index).getPoints().size() == 1) {
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(optionsList.get(index).getPoints().get(0));
                            mGoogleMap.addMarker(markerOptions);
                        }
                        Polyline polyline = mGoogleMap.addPolyline(optionsList.get(index));
                            // getPolylineOptionsList emits one entry per session, so this index
                            // equals the session's index in mSessionList.
                            mPolylineMap.put(index, polyline);
                    }
                    addPolylinePointsToList();
                }
            }

            // Marker ids exist only once a marker is added, so the id-to-place map is rebuilt here
            // and handed to fresh listeners that replace the old ones.
            Map<String, LocationType> typeMap = new HashMap<String, LocationType>();
            for (int i = 0; i < mPlaceMarkerList.size(); i++) {
                Marker marker = mGoogleMap.addMarker(mPlaceMarkerList.get(i).second);
                String key = marker.getId();
                typeMap.put(key, mPlaceMarkerList.get(i).first);
            }
            setUpInfoWindow(typeMap);
        }
    }

    /**
     * Setup info window for map's markers.
     *
     * @param locationTypes The map with marker's id associated to location's type
     */
    private void setUpInfoWindow(final Map<String, LocationType> locationTypes) {
        if (mGoogleMap != null) {
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(Marker marker) {
                    // The marker position goes in as "location" by default; for a place marker it
                    // is then overwritten with the place's own location string.
                    LatLng latLng = marker.getPosition();
                    Intent intent = new Intent();
                    intent.setClass(mContext, LocationTypePicker.class);
                    intent.putExtra("location", latLng);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LocationType clickedLocationType = locationTypes.get(marker.getId());

                    if (clickedLocationType != null) {
                        intent.putExtra("location_type", clickedLocationType.getType());
                        intent.putExtra("location_type_name", clickedLocationType.getName());
                        intent.putExtra("location", clickedLocationType.getLocation());
                    }

                    mContext.startActivity(intent);
                }
            });

            mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Selects the first session whose location type equals the clicked place.
                    // Returning false in both branches leaves the map's default marker handling in
                    // place.
                    if (mMapClickListener == null) {
                        LocationType locationType = locationTypes.get(marker.getId());
                        for (int i = 0; i < mSessionList.size(); i++) {
                            LocationType sessionLocationType = mSessionList.get(i).getLocationType();
                            if (sessionLocationType != null && sessionLocationType.equals(locationType)) {
                                if (mListener != null) {
                                    mListener.itemSelected(true, i);
                                }
                                setSelected(true, i);
                                break;
                            }
                        }
                        return false;
                    } else {
                        mMapClickListener.onMapClicked();
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Returns one PolylineOptions per session in list order, or an empty list for a null or empty
     * input. Sessions without a location type may borrow the previous session's last point and the
     * next session's first point so the tracks join, decided by comparing time gaps.
     */
    private static List<PolylineOptions> getPolylineOptionsList(List<Session> sessionList) {
        List<PolylineOptions> polylineOptions = new ArrayList<PolylineOptions>();

        if (sessionList != null && sessionList.size() != 0) {
            for (int i = 0; i < sessionList.size(); i++) {
                Session session = sessionList.get(i);
                List<LatLng> latlngList = new ArrayList<LatLng>();
                List<MoveLocation> moveLocationList = session.getLocationList();
                Session nextSession = null;
                Session prevSession = null;
                boolean isLocationType = session.getLocationType() != null;

                // Only process if there are moving locations.
                if (!moveLocationList.isEmpty()) {
                    // Only the current session's location type is checked, so a neighbour with a
                    // location type can still lend its point.
                    if ((i > 0) && !isLocationType) {
                        prevSession = sessionList.get(i - 1);
                    }
                    if ((i + 1 < sessionList.size()) && !isLocationType) {
                        nextSession = sessionList.get(i + 1);
                    }

                    // latlngList is used for polyline
                    // it will also be used to calculate bounds
                    // build previous location to actual track
                    if (prevSession != null) {
                        List<MoveLocation> prevLocationList = prevSession
                                .getLocationList();
                        if (prevLocationList.size() > 0) {
                            MoveLocation prevMoveLocation = prevLocationList
                                    .get(prevLocationList.size() - 1);
                            long prevEndTime = prevMoveLocation.getEndTimeLong();
                            long theStartTime = session.getLocationList().get(0)
                                    .getStartTimeLong();
                            // Example: previous session ends at 100 and its last location ends at
                            // 90; this session starts at 100 and its first location starts at 130.
                            // Then gapBetweenSessions = 130 - 100 = 30 and gapBetweenLocations =
                            // 100 - 90 = 10, and since 30 > 10 the previous point is prepended.
                            long gapBetweenSessions = theStartTime - prevSession.getEndTime();
                            long gapBetweenLocations = session.getStartTime() - prevEndTime;
                            if (gapBetweenSessions > gapBetweenLocations) {
                                LatLng prevLatLng = prevMoveLocation.getLatLng();
                                if (prevLatLng != null) {
                                    latlngList.add(prevLatLng);
                                }
                            }
                        }
                    }

                    // always add valid gps locations:
                    for (int j = 0; j < moveLocationList.size(); j++) {
                        MoveLocation gpsLocation = moveLocationList.get(j);
                        LatLng gpsLatLng = gpsLocation.getLatLng();
                        if (gpsLatLng != null) {
                            latlngList.add(gpsLatLng);
                        }
                    }

                    // build actual track to next location
                    if (nextSession != null) {
                        List<MoveLocation> nextLocationList = nextSession
                                .getLocationList();
                        if (nextLocationList.size() > 0) {
                            MoveLocation nextMoveLocation = nextLocationList
                                    .get(0);

                            // Example: the next session starts at 200 and its first location
                            // starts at 205, giving 5; this session ends at 200 and its last
                            // location ends at 180, giving 20. Since 5 < 20, the next point is
                            // appended.
                            long gapBetweenSessions = nextMoveLocation.getStartTimeLong()
                                    - nextSession.getStartTime();
                            long gapBetweenLocations = session.getEndTime()
                                    - moveLocationList.get(moveLocationList.size() - 1).getEndTimeLong();
                            if (gapBetweenSessions < gapBetweenLocations) {
                                LatLng nextLatLng = nextMoveLocation.getLatLng();
                                if (nextLatLng != null) {
                                    latlngList.add(nextLatLng);
                                }
                            }
                        }
                    }

                    // The activity colour with alpha capped by POLYLINE_ALPHA makes the track
                    // slightly translucent.
                    final int polylineColor = session.getActivityType().getPrimaryColor() & POLYLINE_ALPHA;
                    polylineOptions.add(new PolylineOptions()
                            .addAll(latlngList)
                            .width(POLYLINE_WIDTH)
                            .color(polylineColor).clickable(true));
                } else {
                    // An empty entry keeps later indexes aligned with session indexes for sessions
                    // without locations.
                    polylineOptions.add(new PolylineOptions());
                }
            }
        }
        return polylineOptions;
    }

    /**
     * Scans by id because the polylines that setSelected redraws get new ids, so only the current
     * map entries match; -1 when nothing matches.
     */
    private int getKeyForPolyline(final String polylineId) {
        if (!mPolylineMap.isEmpty()) {
            for (final Integer key : mPolylineMap.keySet()) {
                final Polyline polyline = mPolylineMap.get(key);
                if (polyline != null && polylineId != null && polylineId.equals(polyline.getId())) {
                    return key;
                }
            }
        }
        return -1;
    }

    /**
     * Widths are changed by removing a polyline and adding a copy. Selecting acts only when the
     * index differs from the current one. Example: with 2 selected, setSelected(true, 5) redraws 2
     * at width 8 and 5 at width 16, stores 5 and fits polyline 5. Deselecting acts only on the
     * current index and always leaves -1.
     */
    public void setSelected(boolean selected, int index) {
        if (mGoogleMap != null) {
            if (selected) { // it is selected
                if (index != mSelectedIndex) { // no need to change if it is already selected
                    if (mSelectedIndex != -1) { // if it is not default selected

                        Polyline polyline = mPolylineMap.get(mSelectedIndex);
                        if (polyline != null) {
                            polyline.remove();
                            // The copy replaces the removed polyline under the same key, so later
                            // lookups and id matching see the live object.
                            mPolylineMap.put(mSelectedIndex,
                                    mGoogleMap.addPolyline(new PolylineOptions()
                                            .addAll(polyline.getPoints())
                                            .width(POLYLINE_WIDTH)
                                            .color(polyline.getColor()).clickable(true)));
                        }
                    }

                    if (index != -1) {
                        Polyline polyline = mPolylineMap.get(index);
                        if (polyline != null) {
                            polyline.remove();
                            mPolylineMap.put(index, mGoogleMap.addPolyline(new PolylineOptions()
                                    .addAll(polyline.getPoints())
                                    .width(POLYLINE_WIDTH * 2)
                                    .color(polyline.getColor()).clickable(true)));
                        }
                    }
                    // Appends the points of all current polylines to mPolylineMapPoints.
                    addPolylinePointsToList();

                    mSelectedIndex = index;
                    if (index != -1) {
                        Polyline polyline = mPolylineMap.get(index);
                        if (polyline != null) {
                            // A session with no points gives null bounds here, so updateViewPoint
                            // centres on the current location.
                            updateViewPoint(getBounds(polyline));
                        }
                    } else {
                        updateViewPoint(getBounds(mPolylineMapPoints));
                    }
                }
            } else {
                // Deselecting another index changes no polyline but still clears mSelectedIndex
                // below.
                if (index == mSelectedIndex && mSelectedIndex != -1) {
                    Polyline polyline = mPolylineMap.get(mSelectedIndex);
                    if (polyline != null) {
                        polyline.remove();
                        mPolylineMap.put(mSelectedIndex,
                                mGoogleMap.addPolyline(new PolylineOptions()
                                        .addAll(polyline.getPoints())
                                        .width(POLYLINE_WIDTH)
                                        .color(polyline.getColor()).clickable(true)));
                    }
                    addPolylinePointsToList();
                    updateViewPoint(getBounds(mPolylineMapPoints));
                }

                mSelectedIndex = -1;
            }
        }
    }

    /**
     * Appends every polyline's points without clearing mPolylineMapPoints first.
     */
    private void addPolylinePointsToList() {
        for (Polyline polyline : mPolylineMap.values()) {
            mPolylineMapPoints.addAll(polyline.getPoints());
        }
    }

    private static LatLngBounds getBounds(Polyline polyline) {
        return getBounds(polyline.getPoints());
    }

    /**
     * Returns null for an empty list, because LatLngBounds.Builder.build() throws
     * IllegalStateException when no point was included.
     */
    private static LatLngBounds getBounds(List<LatLng> polylinePoints) {
        boolean hasBound = false;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (LatLng polylinePoint : polylinePoints) {
            builder.include(polylinePoint);
            hasBound = true;
        }

        return hasBound ? builder.build() : null;
    }

    /**
     * Large bounds are fitted at once, or queued in mNextBounds while an animation runs. Small or
     * null bounds centre at DEFAULT_ZOOM on the bounds' centre or the current location, only when
     * idle; otherwise the request is dropped. Example: a one-point polyline has equal corners,
     * distance 0, so it is centred.
     */
    private void updateViewPoint(LatLngBounds currentBounds) {
        if (mGoogleMap != null) {
            if (currentBounds != null
                    && LocationUtils.getDistance(currentBounds.northeast, currentBounds.southwest) > MIN_DISTANCE_FOR_USING_BOUNDS) { // should we use bounds?
                if (!mRunning) {
                    mRunning = true;
                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
                            currentBounds, mLatLngBoundsPadding);
                    mGoogleMap.animateCamera(update, CAMERA_ANIMATION_DURATION, mCancellableCallback);
                } else {
                    mNextBounds = currentBounds;
                }
            } else if (!mRunning) { // current session == null, showing all sessions. OR very small bounds
                LatLng latLng = null;
                if (currentBounds != null) {
                    latLng = currentBounds.getCenter();
                } else if (mCurrentLocation != null) {
                    latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                }
                if (latLng != null) {
                    mRunning = true;
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                            latLng, DEFAULT_ZOOM);
                    mGoogleMap.animateCamera(update, CAMERA_ANIMATION_DURATION, mCancellableCallback);
                }
            }
        }
    }

    private void addLocationMarker(LocationType place) {
        MarkerOptions markerOptions = null;

        // An equal place already in the list reuses its options, so no duplicate entry is added.
        for (Pair<LocationType, MarkerOptions> pair : mPlaceMarkerList) {
            if (pair.first.equals(place)) {
                markerOptions = pair.second;
                break;
            }
        }

        // Only places with a non-zero map icon get a marker.
        if (markerOptions == null && place != null && place.getMapIcon() != 0) {
            // add marker for leisure location
            BitmapDescriptor bitmapDescriptor = null;
            try {
                bitmapDescriptor = BitmapDescriptorFactory.fromResource(place.getMapIcon());
                // A null location string makes split throw NullPointerException inside this try,
                // so such a place is logged and skipped.
                markerOptions = new MarkerOptions()
                        .position(getLatLngByLocation(place.getLocation()))
                        .icon(bitmapDescriptor)
                        .title(place.getName())
                        .anchor(DEFAULT_ANCHOR, DEFAULT_ANCHOR);
                mPlaceMarkerList.add(new Pair<LocationType, MarkerOptions>(place, markerOptions));
            } catch (NullPointerException e) {
                Logger.e(LOG_TAG, "Exception when calling BitmapDesciptorFactory: " +
                        e.getMessage());
            }
        }
    }

    private LatLng getLatLngByLocation(String location) {
        // Expects "lat,lng". Fewer than two parts or an empty part yields null, and
        // non-numeric text throws NumberFormatException.
        final String[] latlngStrings = location.split(",");
        LatLng latLng = null;
        if (latlngStrings.length > 1
                && !TextUtils.isEmpty(latlngStrings[0]) && !TextUtils.isEmpty(latlngStrings[1])) {
            double lat = Double.parseDouble(latlngStrings[0]);
            double lng = Double.parseDouble(latlngStrings[1]);
            latLng = new LatLng(lat, lng);
        }
        return latLng;
    }

    /**
     * Flips between normal and satellite maps; the button image shows the type the next tap
     * switches to. Only the button's own click calls this, so mToggleMapButton is non-null here.
     */
    private void toggleMapType() {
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
}

/*
 * Builds the data for a location day view in the background and hands it to the session board, map
 * and details card on the UI thread. doInBackground loads stored location types and the locations
 * between the start and end times, plus the nearest neighbour on each side one day away. It groups
 * readings that lie within 70 meters of each other into places with time spans, and matches each
 * place to a known or newly suggested location type. A thinned copy of the locations goes to
 * SessionUtil to build sessions. onPostExecute pushes the result only if the activity and session
 * board are still alive and the task was not cancelled.
 */
package com.velnenor.lifelog.ui.location;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.ui.location.details.SessionDetailsCardHandler;
import com.velnenor.lifelog.ui.location.map.MapHandler;
import com.velnenor.lifelog.utils.LocationUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UpdateSessionBoardDataTask extends
        AsyncTask<Void, Void, UpdateSessionBoardDataTask.DataTaskResult> {
    /**
     * Filled in doInBackground and read in onPostExecute; locationTypes holds one entry per place
     * found, while sessions is what all three handlers display.
     */
    public static class DataTaskResult {
        private final List<LocationType> locationTypes = new ArrayList<>();
        private final List<Session> sessions = new ArrayList<>();
    }

    /**
     * Two positions count as one place only when their distance is strictly below this value, so
     * points exactly 70 meters apart are separate places.
     */
    private static final long LIMIT_FOR_MERGING_PLACES_METERS = 70; // meters
    /**
     * A place with no matching location type becomes a suggested place only when its summed
     * getDuration() exceeds this.
     */
    private static final long TIME_LIMIT_FOR_SUGGESTING_PLACE =
            TimeUnit.MINUTES.toMillis(40);
    /**
     * Upper bound that filterLocations enforces on the list given to SessionUtil.
     */
    private static final int CURRENT_ITEMS_LOCATIONS_MAX_LIMIT_PER_DAY = 400;

    /**
     * Each handler is held weakly so a pending task does not keep it from being collected; a
     * cleared reference makes doInBackground return an empty result or onPostExecute skip the
     * update.
     */
    private final WeakReference<Activity> mActivityWeakReference;
    private final WeakReference<SessionBoardHandler> mSessionBoardHandlerWeakReference;
    private final WeakReference<MapHandler> mMapHandlerWeakReference;
    private final WeakReference<SessionDetailsCardHandler> mSessionDetailsCardHandler;
    private final long mStartTime;
    private final long mEndTime;
    /**
     * When true, onPostExecute clears the current selection before updating, and updateMap
     * receives it as well.
     */
    private final boolean mResetFocus;

    public UpdateSessionBoardDataTask(Activity activity,
            SessionBoardHandler sessionBoardHandler,
            MapHandler mapHandler,
            SessionDetailsCardHandler activityDetailsCardHandler,
            long startOfDay,
            long endOfDay,
            boolean resetFocus) {
        mActivityWeakReference = new WeakReference<>(activity);
        mSessionBoardHandlerWeakReference = new WeakReference<>(sessionBoardHandler);
        mMapHandlerWeakReference = new WeakReference<>(mapHandler);
        mSessionDetailsCardHandler = new WeakReference<>(activityDetailsCardHandler);
        mStartTime = startOfDay;
        mEndTime = endOfDay;
        mResetFocus = resetFocus;
    }

    @Override
    protected DataTaskResult doInBackground(Void... params) {
        DataTaskResult result = new DataTaskResult();
        Activity activity = mActivityWeakReference.get();
        if (activity != null && !isCancelled()) {
            Context appContext = activity.getApplicationContext();

            ContentHandler contentHandler = new ContentHandler(appContext);
            List<MoveLocation> locationList = new ArrayList<>();
            List<LocationType> locationTypes = contentHandler.getAllLocationTypes();

            // The window shifted back by one day supplies the last earlier location, so the day's
            // first place can start before mStartTime; the next-day lookup below mirrors this at
            // the end.
            MoveLocation locationFromPrevDay =
                    contentHandler.getLastLocationIn(mStartTime - TimeUnit.DAYS.toMillis(1),
                            mEndTime - TimeUnit.DAYS.toMillis(1));
            if (locationFromPrevDay != null) {
                locationList.add(locationFromPrevDay);
            }

            locationList.addAll(contentHandler.getLocationsIn(mStartTime, mEndTime));

            MoveLocation locationFromNextDay =
                    contentHandler.getFirstLocationIn(mStartTime + TimeUnit.DAYS.toMillis(1),
                            mEndTime + TimeUnit.DAYS.toMillis(1));
            if (locationFromNextDay != null) {
                locationList.add(locationFromNextDay);
            }

            // create a new list with filtered locations, the initial list
            // is used to create the locations list with timestamps
            List<MoveLocation> filteredLocationList = new ArrayList<>();
            // filterLocations edits its argument in place, so the copy is thinned while
            // locationList keeps every reading for building time spans.
            filteredLocationList.addAll(locationList);
            filterLocations(filteredLocationList);

            long startTime = 0, endTime = 0;
            MoveLocation previousLocation = null;
            List<LocationData> locationDataList = new ArrayList<>();

            // Consecutive readings at the same place merge into one run. For example, A 8–9, A
            // 9–10, B 10–11 gives runs A 8–10 and B 10–11, and each run is stored when the next
            // place begins.
            for (MoveLocation location : locationList) {
                if (previousLocation == null || !isSameLocation(location.getLocation(),
                        previousLocation.getLocation())) {
                    if (previousLocation != null) {
                        addLocation(startTime, endTime, previousLocation, locationDataList);
                    }
                    startTime = location.getStartTimeLong();
                    endTime = location.getEndTimeLong();
                    previousLocation = location;
                    continue;
                }
                endTime = location.getEndTimeLong();
            }
            // The last run is never closed inside the loop, so it is stored here.
            if (previousLocation != null) {
                addLocation(startTime, endTime, previousLocation, locationDataList);
            }

            List<LocationData> suggestedLocationData = new ArrayList<>();
            for (LocationData locationData : locationDataList) {
                MoveLocation location = locationData.getLocation();
                // Type precedence: the location's own type if it is among the stored types, else a
                // stored type within 70 meters, else a new suggested type if the place was visited
                // long enough.
                LocationType locationType = getLocationType(locationTypes, location);
                LocationType locationByLocationType = location.getLocationType();
                if (locationByLocationType != null && locationTypes
                        .contains(locationByLocationType)) {
                    addIfNotInList(result.locationTypes, locationByLocationType);
                } else if (locationType != null) {
                    addIfNotInList(result.locationTypes, locationType);
                } else if (locationData.getDuration() > TIME_LIMIT_FOR_SUGGESTING_PLACE) {
                    // Suggested types are added without the duplicate check that addIfNotInList
                    // applies.
                    result.locationTypes.add(new LocationType(appContext, location.getLocation(),
                            appContext.getResources().getString(R.string.building_suggested),
                            appContext.getResources().getString(R.string.map_location_suggested)));
                }
            }

            // Each place takes the first type in result.locationTypes within 70 meters. Places
            // with no such type are left out of suggestedLocationData.
            for (LocationData locationData : locationDataList) {
                for (LocationType locationType : result.locationTypes) {
                    if (isSameLocation(locationType.getLocation(),
                            locationData.getLocation().getLocation())) {
                        locationData.setLocationType(locationType);
                        suggestedLocationData.add(locationData);
                        break;
                    }
                }
            }

            // Sessions are built from the thinned list, while the place data comes from the full
            // list.
            result.sessions.addAll(SessionUtil
                    .getAllLocationSessions(appContext, filteredLocationList,
                            suggestedLocationData, mStartTime, mEndTime));
        }
        return result;
    }

    /**
     * Keeps result.locationTypes to one entry per place by comparing positions with isSameLocation
     * rather than equals.
     */
    private void addIfNotInList(List<LocationType> locationTypes, LocationType locationType) {
        boolean notInList = true;
        for (LocationType mapSuggestion : locationTypes) {
            if (isSameLocation(mapSuggestion.getLocation(), locationType.getLocation())) {
                notInList = false;
                break;
            }
        }
        if (notInList) {
            locationTypes.add(locationType);
        }
    }

    /**
     * Returns the first stored type within 70 meters of the location, so list order decides
     * between overlapping types.
     */
    private LocationType getLocationType(List<LocationType> locationTypes, MoveLocation location) {
        for (LocationType locationType : locationTypes) {
            if (isSameLocation(location.getLocation(), locationType.getLocation())) {
                return locationType;
            }
        }
        return null;
    }

    /**
     * Merges a run into any existing entry for the same place, not only the previous one. A place
     * visited at 8–10 and again at 11–12 ends up as one LocationData holding two timestamp pairs.
     */
    private void addLocation(long startTime, long endTime, MoveLocation previousLocation,
            List<LocationData> locationDataList) {
        boolean locationExist = false;
        for (LocationData locationData : locationDataList) {
            if (isSameLocation(previousLocation.getLocation(),
                    locationData.getLocation().getLocation())) {
                locationExist = true;
                locationData.addTimestamps(new Pair<>(startTime, endTime));
                break;
            }
        }
        if (!locationExist) {
            LocationData locationData = new LocationData(previousLocation);
            locationData.addTimestamps(new Pair<>(startTime, endTime));
            locationDataList.add(locationData);
        }
    }

    /**
     * Positions are strings of latitude and longitude separated by a comma. A null string or one
     * with fewer than two parts never matches anything.
     */
    private boolean isSameLocation(String location1, String location2) {
        boolean isSameLocation = true;
        if (location1 != null && location2 != null) {
            String[] split1 = location1.split(",");
            String[] split2 = location2.split(",");
            if (split1.length >= 2 && split2.length >= 2) {
                float lat1 = Float.valueOf(split1[0]);
                float lon1 = Float.valueOf(split1[1]);
                float lat2 = Float.valueOf(split2[0]);
                float lon2 = Float.valueOf(split2[1]);

                double distance =
                        LocationUtils.getDistance(lat1, lon1, lat2, lon2);
                isSameLocation = distance < LIMIT_FOR_MERGING_PLACES_METERS;
            } else {
                isSameLocation = false;
            }
        } else {
            isSameLocation = false;
        }
        return isSameLocation;
    }

    @Override
    protected void onPostExecute(DataTaskResult result) {
        Activity activity = mActivityWeakReference.get();
        SessionBoardHandler sessionBoardHandler = mSessionBoardHandlerWeakReference.get();
        MapHandler mapHandler = mMapHandlerWeakReference.get();
        SessionDetailsCardHandler activityDetailsCardHandler = mSessionDetailsCardHandler.get();

        // The map and details handlers are used without this check, so only the activity and
        // session board decide whether the update runs.
        boolean activityOK = activity != null && !activity.isFinishing();
        boolean sessionBoardOK = sessionBoardHandler != null && !sessionBoardHandler.isDestroyed();
        if (activityOK && sessionBoardOK && !isCancelled()) {
            if (mResetFocus) {
                // Clears selection on both the board and the details card before new content
                // arrives, so no stale index points into the replaced session list.
                sessionBoardHandler.setSelected(false, -1, false);
                activityDetailsCardHandler.setSelected(false, -1);
            }
            sessionBoardHandler.updateContent(result.sessions);
            mapHandler.updateMap(result.sessions, result.locationTypes, mResetFocus);
            activityDetailsCardHandler.setSessionList(result.sessions);
        }
    }

    /**
     * Filters out locations with same coordinates and if the list is filled up (max limit of
     * locations)
     */
    private static void filterLocations(List<MoveLocation> locationList) {
        // The first pass drops a location only when its position string equals the previous kept
        // one exactly. Nearby but unequal positions are kept here.
        List<MoveLocation> filteredLocationList = new ArrayList<>();
        MoveLocation prevStoredLocation = null;

        // Remove locations if same as prev location
        for (MoveLocation location : locationList) {
            if (prevStoredLocation == null || !prevStoredLocation.getLocation()
                    .equals(location.getLocation())) {
                filteredLocationList.add(location);
                prevStoredLocation = location;
            }
        }
        locationList.clear();
        locationList.addAll(filteredLocationList);

        // If the locations are still too many
        long allowedLimitBetweenLocationsInSeconds = 60 * 60 * 60;
        // Each pass thins the list. A location is kept if the one before it was skipped, or if it
        // starts more than the allowed span after the last kept start. At most every other
        // location is dropped per pass.
        while (locationList.size() > CURRENT_ITEMS_LOCATIONS_MAX_LIMIT_PER_DAY) {
            filteredLocationList.clear();

            // Skip a location close in time to the last kept one, but never two in a row
            boolean addedLast = false;

            Logger.d("Current map items exceeds maximum. Locations will be filtered.");
            for (int i = 0; i < locationList.size(); i++) {
                MoveLocation location = locationList.get(i);
                if (addedLast || locationIsOutsideTimespan(filteredLocationList, location,
                        allowedLimitBetweenLocationsInSeconds)) {
                    filteredLocationList.add(location);
                    addedLast = false;
                } else {
                    // Ignored item
                    addedLast = true;
                }

                // Once the remaining locations fit within the limit, keep them all
                int addFirstItemsFromEndIndices = 1 + i;
                // The sum is kept items plus remaining items minus one, so the test holds once
                // kept plus remaining is at most 400. With 401 locations, where the first is kept
                // and the second skipped, 1 + 399 gives exactly 400 and the rest is appended.
                if (filteredLocationList.size()
                        + locationList.size() - 1 - addFirstItemsFromEndIndices
                        < CURRENT_ITEMS_LOCATIONS_MAX_LIMIT_PER_DAY) {
                    filteredLocationList.addAll(locationList.subList(i + 1, locationList.size()));
                    break;
                }
            }
            // If a pass removed nothing, the span is doubled so the next pass can skip more
            // locations.
            if (filteredLocationList.size() >= locationList.size()) {
                // Nothing was filtered out, widen the timespan
                allowedLimitBetweenLocationsInSeconds = allowedLimitBetweenLocationsInSeconds * 2;
            }

            locationList.clear();
            locationList.addAll(filteredLocationList);
        }
    }

    private static boolean locationIsOutsideTimespan(List<MoveLocation> filteredLocationList,
            MoveLocation location, long allowedLimitBetweenLocationsInSeconds) {
        // An empty kept list accepts the location. Otherwise the location must start strictly more
        // than the span after the last kept location.
        return filteredLocationList.isEmpty()
                || filteredLocationList.get(filteredLocationList.size() - 1)
                .getStartTimeLong() < location.getStartTimeLong()
                - allowedLimitBetweenLocationsInSeconds;
    }
}

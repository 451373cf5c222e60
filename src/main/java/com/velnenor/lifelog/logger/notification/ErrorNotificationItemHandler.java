package com.velnenor.lifelog.logger.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.SparseArray;

import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.util.SystemProxy;
import com.velnenor.lifelog.logger.R;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class monitors the status of the error trigger.
 */
public class ErrorNotificationItemHandler {

    /**
     * Sentinel results of updateErrorState. Both are negative, so they cannot clash with string
     * resource ids, which are used as error ids.
     */
    public static final int NO_ERROR = -2;
    public static final int NOT_STATE_CHANGED = -1;
    /**
     * Static, so every instance shares this table. Keys are ErrorMessageType values and values are
     * string resource ids. SparseArray iterates in ascending key order, which sets the error
     * priority.
     */
    private static final SparseArray<Integer> mErrorIds = new SparseArray<>();
    /**
     * Static and shared by all instances. Keyed by string resource id, not error type. It holds
     * the click intent for each error currently present.
     */
    private static final Map<Integer, PendingIntent> mErrorNotificationMap = new HashMap<>();

    private final Map<Integer, Boolean> mLocationErrStatusMap = new HashMap<>();

    private final Context mContext;
    private int mErrorId = NO_ERROR;

    /**
     * Constructor.
     *
     * @param context context.
     */
    public ErrorNotificationItemHandler(Context context) {
        mContext = context;
        setErrorMessage();
        setLocationErrMap();
    }

    /**
     * Set error message.
     */
    private void setErrorMessage() {
        // Runs on every construction. SparseArray.append on a key that is already present replaces
        // the value, so repeating it leaves the table unchanged.
        mErrorIds.append(ErrorMessageType.LOCATION_ERR_ALLPROVIDER,
                R.string.error_unacquirable_location_data);
        mErrorIds.append(ErrorMessageType.LOCATION_ERR_GPSPROVIDER,
                R.string.error_unacquirable_location_due_to_gps_off);
        mErrorIds.append(ErrorMessageType.LOCATION_ERR_NWPROVIDER,
                R.string.error_unacquirable_location_due_to_location_service_off);
    }

    /**
     * Set location error map.
     */
    private void setLocationErrMap() {
        // Every type starts as "no problem" until the first provider check.
        for (int anErrType : ErrorMessageType.getLocationErrTypes()) {
            mLocationErrStatusMap.put(anErrType, false);
        }
    }

    /**
     * Update the error state for the given action and get the resulting error id.
     *
     * @param type notification action type.
     * @return error id, NO_ERROR or NOT_STATE_CHANGED.
     */
    public int updateErrorState(NotificationActionType type) {
        boolean forceUpdate = false;

        switch (type) {
            case LOCATION_STATE_CHANGED:
            case AIRPLANE_MODE_CHANGED:
            case NETWORK_STATE_CHANGED:
            case SERVICE_STATE_CHANGED:
                checkLocationProviderStatus();
                break;
            case LANGUAGE_STATE_CHANGED:
                // A language change keeps the error state. Forcing makes the current error id be
                // returned again, so its text is rebuilt in the new language.
                forceUpdate = true;
                break;
            default:
                Logger.d("NotificationType is invalid.");
                break;
        }

        return getCurrentErrorId(forceUpdate);
    }

    /**
     * Get the current error id.
     *
     * @param forceUpdate if true then force an update.
     * @return errorId.
     */
    private int getCurrentErrorId(boolean forceUpdate) {
        int errorId = NO_ERROR;
        // Messages are walked by ascending type, so LOCATION_ERR_ALLPROVIDER outranks GPS, which
        // outranks network. Only the highest-ranked active error is considered. It is returned
        // when it differs from the last one reported, or when forced.
        if (!mErrorNotificationMap.isEmpty()) {
            int size = mErrorIds.size();
            for (int i = 0; i < size; i++) {
                errorId = mErrorIds.valueAt(i);
                if (mErrorNotificationMap.containsKey(errorId)) {
                    if (errorId != mErrorId) {
                        mErrorId = errorId;
                        return mErrorId;
                    } else if (forceUpdate) {
                        return mErrorId;
                    }
                    // The current error is unchanged, so no new notification is needed.
                    return NOT_STATE_CHANGED;
                }
            }
            return NOT_STATE_CHANGED;
        } else {
            // An empty map means no error. NO_ERROR is returned on every such call, so the caller
            // reposts the plain notification even if nothing changed.
            mErrorId = NO_ERROR;
        }

        return errorId;
    }

    /**
     * Check the status of the location provider.
     */
    private void checkLocationProviderStatus() {
        PendingIntent intent = null;

        Set<Map.Entry<Integer, Boolean>> stateSet = mLocationErrStatusMap.entrySet();
        for (Map.Entry<Integer, Boolean> entry : stateSet) {
            boolean status;
            Integer locationErrType = entry.getKey();
            // Without location permission every type is set to no problem, so no location error is
            // ever shown.
            if (RuntimePermissionsUtils.isLocationAccessGranted(mContext)) {
                status = hasLocationProblem(locationErrType);
                if (status) {
                    String action = null;
                    // Create an intent when a problem exists.
                    switch (locationErrType) {
                        case ErrorMessageType.LOCATION_ERR_ALLPROVIDER:
                        case ErrorMessageType.LOCATION_ERR_GPSPROVIDER:
                        case ErrorMessageType.LOCATION_ERR_NWPROVIDER:
                            // All three types lead to the same location settings screen.
                            action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
                            break;
                        default:
                            Logger.d("ErrorType is invalid.");
                            break;
                    }
                    intent = createPendingIntent(action);
                }
                entry.setValue(status);
            } else {
                // Set the location error to false,
                // as the permissions is not granted (user has not allowed).
                entry.setValue(false);
            }

            // Translates the error type into its string resource id, which is the key of
            // mErrorNotificationMap.
            updateNotificationErrorMap(mErrorIds.get(entry.getKey()), intent, entry.getValue());
        }
    }

    /**
     * Check if there is a problem with the location provider.
     *
     * @param locationErr location error.
     * @return isLocationProblem if true, there is a problem.
     */
    private boolean hasLocationProblem(int locationErr) {
        boolean isLocationErr;
        // The three cases need different GPS/network combinations and all require connectivity, so
        // for one set of readings at most one is true. Example: GPS off, network location on,
        // connected gives only LOCATION_ERR_GPSPROVIDER.
        switch (locationErr) {
            case ErrorMessageType.LOCATION_ERR_ALLPROVIDER:
                isLocationErr = !SystemProxy.isGPSEnabled(mContext)
                        && !SystemProxy.isNetworkLocationServiceEnabled(mContext)
                        && SystemProxy.isConnected(mContext);
                break;
            case ErrorMessageType.LOCATION_ERR_GPSPROVIDER:
                isLocationErr = !SystemProxy.isGPSEnabled(mContext)
                        && SystemProxy.isNetworkLocationServiceEnabled(mContext)
                        && SystemProxy.isConnected(mContext);
                break;
            case ErrorMessageType.LOCATION_ERR_NWPROVIDER:
                isLocationErr = SystemProxy.isGPSEnabled(mContext)
                        && !SystemProxy.isNetworkLocationServiceEnabled(mContext)
                        && SystemProxy.isConnected(mContext);
                break;
            default:
                isLocationErr = false;
                break;
        }
        return isLocationErr;
    }

    /**
     * Create pending intent.
     *
     * @param action settings action.
     * @return intent to start activity.
     */
    private PendingIntent createPendingIntent(String action) {
        Intent intent = new Intent(action);
        // Request code 0 with FLAG_UPDATE_CURRENT. Equal intents resolve to one PendingIntent, so
        // all location errors share the same one.
        return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Update notification error map data.
     *
     * @param errId              error id.
     * @param pendingIntent      action on click.
     * @param sensorErrStatusVal value in errStatusMap.
     */
    private void updateNotificationErrorMap(Integer errId, PendingIntent pendingIntent,
            boolean sensorErrStatusVal) {
        if (sensorErrStatusVal) {
            // An intent already stored for this error is kept. A later one does not replace it.
            if (pendingIntent != null && !mErrorNotificationMap.containsKey(errId)) {
                mErrorNotificationMap.put(errId, pendingIntent);
            }
        } else {
            mErrorNotificationMap.remove(errId);
        }
    }

    /**
     * Get the pending intent related to an error id.
     *
     * @param errorId error id to obtain pending intent.
     * @return pendingIntent related to an error id.
     */
    public PendingIntent getPendingIntent(int errorId) {
        return mErrorNotificationMap.get(errorId);
    }

    /**
     * Clear internal state.
     */
    public void clear() {
        // The map is static, so this clears the error state seen by every instance.
        mErrorNotificationMap.clear();
        mErrorId = NO_ERROR;
    }

}

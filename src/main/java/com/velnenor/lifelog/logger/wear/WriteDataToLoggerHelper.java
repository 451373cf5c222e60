/*
 * Writes wearable sensor intervals into the SmartWear content provider on a background AsyncTask.
 * For each SensorData, one step row from getStepsContentValues is inserted into the Lifelog URI.
 * All of that interval's locations, built by createLocationValue, then go into the Locations URI
 * in a single bulk insert. The task acquires one provider client and releases it on every exit; it
 * returns the inserted counts, but onPostExecute is empty, so the caller gets no result.
 */
package com.velnenor.lifelog.logger.wear;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.velnenor.lifelog.logger.smartwear.Smartwear;

import java.util.List;

public class WriteDataToLoggerHelper {

    private static String TAG = WriteDataToLoggerHelper.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Insert the received sensor data to logger.
     *
     * @param context
     *            the context of the entity calling this method used to get the
     *            resolver from
     * @param btMac
     *            the MAC Address of SW3
     * @param dataList
     *            the {@link List} of the {@link SensorData} which has to be
     *            inserted
     */
    public static void insertSensorDataToProvider(final Context context,
            final String btMac, final List<SensorData> dataList) {

        // Perform the actual insert in background
        AsyncTask<Void, Void, Pair<Integer, Integer>> task = new AsyncTask<Void, Void, Pair<Integer, Integer>>() {
            // Runs off the main thread. It returns null if no client could be acquired; otherwise
            // it returns a pair of step rows and location rows inserted, counting only inserts
            // made before any exception ended the loop.
            @Override
            protected Pair<Integer, Integer> doInBackground(Void... inParams) {
                int noOfStepValuesInserted = 0;
                int noOfLocationValuesInserted = 0;
                ContentProviderClient client = null;
                try {
                    // An unstable client is used so that the provider process dying shows up here
                    // as DeadObjectException instead of also ending this process.
                    client = context.getContentResolver()
                            .acquireUnstableContentProviderClient(
                                    Smartwear.Lifelog.CONTENT_URI);

                    if (client == null) {
                        return null;
                    }

                    // Each step row goes in as a one-element bulkInsert, and the row count the
                    // provider returns is added to the step total.
                    for (SensorData element : dataList) {
                        noOfStepValuesInserted = noOfStepValuesInserted
                                + client.bulkInsert(Smartwear.Lifelog.CONTENT_URI,
                                        new ContentValues[] { getStepsContentValues(
                                                btMac,
                                                String.valueOf(element.getSteps()),
                                                element.getIntervalStartTime(),
                                                element.getIntervalEndTime(),
                                                element.getActivityType()) });

                        final List<WearLocation> locationValues = element.getLocations();
                        final int count = locationValues.size();
                        // An interval with no locations skips the location insert; otherwise all
                        // of its locations go in one bulkInsert call.
                        if (count > 0) {
                            final ContentValues[] cvList = new ContentValues[count];
                            for (int i = 0; i < count; i++) {
                                final WearLocation locValue = locationValues.get(i);
                                final ContentValues values = createLocationValue(locValue, btMac);
                                cvList[i] = values;
                            }
                            noOfLocationValuesInserted = noOfLocationValuesInserted
                                    + client.bulkInsert(Smartwear.Locations.CONTENT_URI, cvList);
                        }
                    }
                } catch (DeadObjectException de) {
                    // DeadObjectException extends RemoteException, so it is caught first to log
                    // provider death on its own. Any of these exceptions skips the remaining
                    // elements, and the counts made so far are still returned.
                    Log.e(TAG, "The SmartWear provider is dead. : " + de.getMessage());
                } catch (RemoteException re) {
                    Log.e(TAG, "Could not insert into SmartWear provider : " + re.getMessage());
                } catch (SecurityException se) {
                    Log.e(TAG, "Not allowed to access SmartWear provider : " + se.getMessage());
                } finally {
                    // Releasing here covers every exit path, including the exception paths, so the
                    // provider connection is not kept after the task ends.
                    if (client != null) {
                        client.release();
                    }
                }
                return new Pair<Integer, Integer>(Integer.valueOf(noOfStepValuesInserted),
                        Integer.valueOf(noOfLocationValuesInserted));
            }

            @Override
            protected void onPostExecute(Pair<Integer, Integer> result) {
            }
        };
        // execute queues the task and returns at once; the inserts happen later on a background
        // thread, so the caller cannot tell when they finish or whether they succeed.
        task.execute();
    }

    /**
     * Builds one Locations row from a WearLocation. The caller passes the same btMac it uses for
     * step rows as phoneUID, so the identity column is the same in both tables.
     */
    private static ContentValues createLocationValue(final WearLocation locationValue,
            final String phoneUID) {
        final ContentValues values = new ContentValues();
        values.put("latitude", locationValue.getLatitude());
        values.put("longitude", locationValue.getLongitude());
        values.put("accuracy", locationValue.getAccuracy());
        values.put("altitude", locationValue.getAltitude());
        values.put("time", locationValue.getTime());
        values.put("identity", phoneUID);
        values.put("product_name", "smartwatch3");
        return values;
    }

    /**
     * The step count arrives as a string and is stored in activity_data. activityType is remapped:
     * 1 becomes 2, and any other value, e.g. 0 or 3, becomes 1.
     */
    private static ContentValues getStepsContentValues(final String btMac, final String totalsteps,
            final long startTime, final long endTime, final int activityType) {

        int activityTypeValue;

        if (activityType == 1) {
            activityTypeValue = 2;
        } else {
            activityTypeValue = 1;
        }
        final ContentValues values = new ContentValues();
        values.put("start_time", startTime);
        values.put("end_time", endTime);
        values.put("identity", btMac);
        values.put("activity_type", activityTypeValue);
        values.put("activity_data", totalsteps);
        values.put("product_name", "smartwatch3");

        return values;
    }
}

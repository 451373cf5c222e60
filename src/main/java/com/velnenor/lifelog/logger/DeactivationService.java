/*
 * Runs on the IntentService worker thread to turn data logging off. It persists a false
 * "is_data_logging_enabled" flag, stops LoggerHostService, disables periodic upload and cancels
 * any pending date-change flush alarm. Unless the intent carries keep_sessions set to true, it
 * then deletes stored smartwear data and sessions.
 */
package com.velnenor.lifelog.logger;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.activityengine.model.IntentUtils;
import com.velnenor.lifelog.logger.provider.DefaultKeyValueProvider;
import com.velnenor.lifelog.logger.provider.SessionContract;
import com.velnenor.lifelog.logger.setting.UploaderUtils;
import com.velnenor.lifelog.logger.smartwear.Smartwear;

public class DeactivationService extends IntentService {
    public DeactivationService() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(DeactivationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        disableDataLogging();

        // Stop logging events.
        Intent stopIntent = new Intent(context, LoggerHostService.class);
        IntentUtils.stopServiceWithExceptionHandling(context, stopIntent);

        // Disable upload.
        UploaderUtils.disablePeriodicUpload(context);

        // Disable pending date change receiver.
        DateChangedReceiver.cancelPendingDateChangeIntent(context);

        // Delete sessions unless asked to keep them.
        boolean keepSessions = intent.getBooleanExtra("keep_sessions", false);
        if (!keepSessions) {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            // A null selection and null arguments ask the provider to delete every row at each
            // URI, not just rows for one session.
            contentResolver.delete(Smartwear.Data.CONTENT_URI, null, null);
            contentResolver.delete(SessionContract.CONTENT_URI_SESSIONS, null, null);
        }
    }

    private void disableDataLogging() {
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        ContentValues updateValues = new ContentValues();
        // The flag is stored as the string "false" in the key-value table's value column.
        updateValues.put("value", Boolean.toString(false));
        String[] selectionArgument = {"is_data_logging_enabled"};
        int rowsAffected = contentResolver.update(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE,
                updateValues,
                "key=?", selectionArgument);
        // Zero updated rows means the key is not stored yet. The same ContentValues, now with the
        // key added, is inserted, so the flag ends up false either way.
        if (rowsAffected == 0) {
            updateValues.put("key", "is_data_logging_enabled");
            contentResolver.insert(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, updateValues);
        }
    }
}

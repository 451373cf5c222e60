package com.velnenor.lifelog.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.activityengine.model.IntentUtils;

/**
 * Receives restart and exception broadcasts and starts the logger host service
 * to reactivate the loggers.
 */
public class RestartReceiver extends BroadcastReceiver {

    /**
     * onReceive
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        com.velnenor.lifelog.activityengine.logging.Logger.d(
                "RestartReceiver.onReceive, action: " + action);

        // RESTART asks the host service to check its state; EXCEPTION_CATCHED does not. Any other
        // action starts nothing.
        if ("com.velnenor.lifelog.logger.upload.intent.action.RESTART".equals(action)) {
            startLoggerService(context, true);
        } else if ("com.velnenor.lifelog.logger.upload.intent.action.EXCEPTION_CATCHED"
                .equals(action)) {
            startLoggerService(context, false);
        }
    }

    /**
     * Starts the LoggerHostService with the reactivate logger action.
     *
     * @param context Context
     * @param isReactivate whether the service state should be checked
     */
    private void startLoggerService(Context context, boolean isReactivate) {

        Intent intent = new Intent(context, LoggerHostService.class);

        intent.setAction("com.velnenor.lifelog.logger.upload.intent.action.REACTIVATE_LOGGER");

        // LoggerHostService reads this flag under the key check_service_state.
        intent.putExtra("check_service_state", isReactivate);
        // Started through the helper so a failure to start the service is handled there.
        IntentUtils.startServiceWithExceptionHandling(context, intent);
    }

}

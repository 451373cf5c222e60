/*
 * Sends one delete request to the server's analytics endpoint for the signed-in user, covering
 * records from a given creation day onward.
 */
package com.velnenor.lifelog.provider;

import android.content.Context;

import com.velnenor.lifelog.activityengine.authentication.Authentication;
import com.velnenor.lifelog.login.LoginUtils;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.service.DataRetriever;

/**
 * The usage data the server keeps for the user in its analytics store, removed when the account
 * is deleted.
 */
public class BigQueryHandler {

    /**
     * Asks the server to delete the user's analytics records since the account's creation date.
     * Runs on the calling thread; nothing happens without a valid sign-in.
     * @param createdDate The account's creation day as yyyyMMdd
     */
    public static void deleteAll(Context context, String createdDate) {
        Authentication authentication = LoginUtils.getValidAuthentication(context);
        // A null result means there is no valid sign-in, so no request is built or sent.
        if (authentication != null) {
            String url = DataRetriever.buildUrl(authentication, "analytics",
                    "from=" + createdDate);
            // The ServerError is created here and never read afterwards, so a failed delete is not
            // reported to the caller.
            DataRetriever.executeDelete(context, url, authentication, new ServerError());
        }
    }
}

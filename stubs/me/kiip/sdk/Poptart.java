// Stand-in for the Kiip rewards SDK's me.kiip.sdk.Poptart: a granted reward, shown as a toast
// naming its moment (and its notification text, unless that was removed).
package me.kiip.sdk;

import android.content.Context;
import android.widget.Toast;

public class Poptart {
    private final Context mContext;
    private final String mMomentId;
    private Object mNotification;

    Poptart(Context context, String momentId) {
        mContext = context;
        mMomentId = momentId;
        mNotification = "You earned a reward";
    }

    /** The SDK's notification part of the reward; callers pass null to drop it. */
    public void setNotification(Object notification) {
        mNotification = notification;
    }

    public void show(Context context) {
        String text = "Reward for " + mMomentId;
        if (mNotification != null) {
            text = mNotification + ": " + text;
        }
        Toast.makeText(context != null ? context : mContext, text, Toast.LENGTH_LONG).show();
    }
}

/*
 * Shows DebugNotificationsAdapter's command rows in a list, where taps are handled by the
 * listeners the adapter binds on each row.
 */
package com.velnenor.lifelog.debug.notifications;

import android.app.ListFragment;
import android.os.Bundle;

public class DebugNotificationsFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new DebugNotificationsAdapter(getActivity()));
    }
}

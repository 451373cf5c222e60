/*
 * Stand-in for Google Tag Manager's com.google.android.gms.tagmanager.ContainerHolder: holds the
 * container that TagManager.loadContainerPreferNonDefault loaded, and tells its listener when
 * refresh() loads it again.
 */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;

public interface ContainerHolder extends Result {

    Container getContainer();

    /** Loads the container again; the listener hears of the new one. */
    void refresh();

    void setContainerAvailableListener(ContainerAvailableListener listener);

    interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }
}

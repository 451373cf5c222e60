// Stand-in for the Home launcher's resource-provider API (com.velnenor.home.resourceprovider):
// the contract of the launcher's badge provider, of which the app calls only CONTENT_URI.
// Without that launcher no provider answers this URI, so BadgeHandler's probe finds none.
package com.velnenor.home.resourceprovider;

import android.net.Uri;

/**
 * Contract of the launcher's badge provider: rows carry badge_count, package_name and
 * activity_name for one launcher icon.
 */
public final class BadgeProviderContract {

    /**
     * Authority of the launcher's badge provider.
     */
    public static final String AUTHORITY = "com.velnenor.home.resourceprovider";

    /**
     * The badge table, where an insert sets the count of one launcher icon.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/badge");

    private BadgeProviderContract() {
    }
}

// Stand-in for the NP account SDK's NpAccountIntentCreator: intents for the NPAM app's sign-in
// screen and for its store page.
package com.draratro.snei.np.android.account.intent;

import android.content.Context;
import android.content.Intent;

import com.draratro.snei.np.android.account.NpamApp;
import com.draratro.snei.np.android.account.exception.AccountManagerException;

public final class NpAccountIntentCreator {
    public static final String ACTION_AUTHENTICATE = NpamApp.PACKAGE + ".AUTHENTICATE";

    private NpAccountIntentCreator() {
    }

    public static Intent createIntentForAuthenticate(Context context, String serviceEntity,
            String serviceId, String scope, boolean showUi) throws AccountManagerException {
        if (!NpamApp.isInstalled(context)) {
            throw new AccountManagerException(NpamApp.REASON_CLIENT_MISSING,
                    "NPAM client is not installed");
        }
        Intent intent = new Intent(ACTION_AUTHENTICATE);
        intent.setPackage(NpamApp.PACKAGE);
        intent.putExtra("service_entity", serviceEntity);
        intent.putExtra("service_id", serviceId);
        intent.putExtra("scope", scope);
        intent.putExtra("show_ui", showUi);
        return intent;
    }

    public static Intent createIntentForGooglePlay() {
        return NpamApp.storeIntent();
    }
}

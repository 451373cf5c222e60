package com.velnenor.lifelog.dataapi;

import android.app.Application;
import android.content.AttributionSource;
import android.content.ContentProvider;
import android.content.AttributionSourceState;
import android.content.Context;
import android.content.IContentProvider;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.permission.IPermissionChecker;

import com.velnenor.lifelog.logger.Manifest;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.provider.GoalProviderAPI;
import com.velnenor.lifelog.provider.MoveProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J28: another app reads the goals and the profile through the exported providers, holding
 * READ_LOGS. The calls go through each provider's binder
 * side (its IContentProvider), where Android checks the caller's permissions, with the calling
 * uid and pid of another app. Robolectric runs no system permission-checker service, so the test
 * registers one that answers from the permissions Robolectric records as granted to a pid and uid.
 * (A refused write is not asserted: Robolectric's activity manager answers every URI-grant
 * check, the provider's last fallback, as granted.)
 */
@RunWith(RobolectricTestRunner.class)
public class DataApiTest {

    private static final int OTHER_UID = 10234;
    private static final int OTHER_PID = 4321;
    private static final String OTHER_PACKAGE = "com.example.companion";

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mApp.getContentResolver().delete(MoveProvider.URI_GOALS, null, null);
        ShadowServiceManager.addBinderService(Context.PERMISSION_CHECKER_SERVICE,
                IPermissionChecker.class, new GrantedPermissions(mApp));
    }

    @After
    public void tearDown() {
        ShadowBinder.reset();
    }

    @Test
    public void anotherAppHoldingReadLogsReadsTheStoredGoalAndProfile() throws Exception {
        new ContentHandler(mApp).addGoal(new Goal(9000, "steps", true));
        User user = User.getUser(mApp);
        user.setWeight(72.4f);
        user.persist();

        asOtherApp();
        shadowOf(mApp).grantPermissions(OTHER_PID, OTHER_UID, Manifest.permission.READ_LOGS);

        try (Cursor goals = query(GoalProviderAPI.URI_GOAL)) {
            assertTrue(goals.moveToFirst());
            assertEquals("steps", goals.getString(goals.getColumnIndex("category")));
            assertEquals("9000", goals.getString(goals.getColumnIndex("goal")));
        }
        try (Cursor weight = query(UserProfileContract.CONTENT_URI_WEIGHT)) {
            assertTrue(weight.moveToFirst());
            assertEquals(72, weight.getInt(0));
        }

    }

    private void asOtherApp() {
        ShadowBinder.setCallingUid(OTHER_UID);
        ShadowBinder.setCallingPid(OTHER_PID);
    }

    private static AttributionSource caller() {
        return new AttributionSource.Builder(OTHER_UID).setPid(OTHER_PID)
                .setPackageName(OTHER_PACKAGE).build();
    }

    private static IContentProvider transport(Uri uri) {
        ContentProvider provider = ShadowContentResolver.getProvider(uri);
        return provider.getIContentProvider();
    }

    private static Cursor query(Uri uri) throws Exception {
        return transport(uri).query(caller(), uri, null, null, null);
    }

    /** The system's permission checker: a permission is granted when the app holds it. */
    private static final class GrantedPermissions extends IPermissionChecker.Stub {

        private final Context mContext;

        GrantedPermissions(Context context) {
            mContext = context;
        }

        @Override
        public int checkPermission(String permission, AttributionSourceState source,
                String message, boolean forDataDelivery, boolean startDataDelivery,
                boolean fromDatasource, int attributedOp) {
            return mContext.checkPermission(permission, source.pid, source.uid)
                    == PackageManager.PERMISSION_GRANTED ? PERMISSION_GRANTED
                    : PERMISSION_HARD_DENIED;
        }

        @Override
        public void finishDataDelivery(int op, AttributionSourceState source,
                boolean fromDatasource) {
        }

        @Override
        public int checkOp(int op, AttributionSourceState source, String message,
                boolean forDataDelivery, boolean startDataDelivery) {
            return PERMISSION_GRANTED;
        }
    }

}

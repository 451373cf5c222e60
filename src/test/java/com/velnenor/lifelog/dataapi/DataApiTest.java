/*
 * The tests write data as the app itself, switch the binder identity to OTHER_UID and OTHER_PID
 * with asOtherApp, grant that pid and uid permissions, and then call the provider's binder side
 * through transport(). setUp registers the permission checker, maps OTHER_UID to OTHER_PACKAGE and
 * clears the static grant list. tearDown resets ShadowBinder so the other app's identity does not
 * leak into later tests. caller() must carry the same uid, pid and package as asOtherApp and that
 * mapping.
 */
package com.velnenor.lifelog.dataapi;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IActivityManager;
import android.content.AttributionSource;
import android.content.ContentProvider;
import android.content.AttributionSourceState;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.permission.IPermissionChecker;

import com.velnenor.lifelog.logger.Manifest;
import com.velnenor.lifelog.logger.provider.LogContract;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another app reads the goals and the profile through the exported providers, holding
 * READ_LOGS, and its write to the logs is refused without WRITE_LOGS. The calls go through each
 * provider's binder side (its IContentProvider), where Android checks the caller's permissions,
 * with the calling uid and pid of another app. Robolectric runs no system permission-checker
 * service, so the test registers one that answers from the permissions Robolectric records as
 * granted to a pid and uid. A provider's last fallback is the activity manager's URI-grant check,
 * which Robolectric's activity manager (a proxy answering 0 to everything) answers as granted, so
 * the test's activity manager answers it from the URI grants the app has made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataApiTest.UriGrantingActivityManager.class)
public class DataApiTest {

    /**
     * An app-range uid (Android gives apps uids from 10000 up), distinct from the test app's own.
     */
    private static final int OTHER_UID = 10234;
    private static final int OTHER_PID = 4321;
    /**
     * Mapped to OTHER_UID in setUp, so the package manager and checkUriPermission resolve the
     * caller to this package.
     */
    private static final String OTHER_PACKAGE = "com.example.companion";

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Empties the goals first, so the goal query sees only the goal a test adds.
        mApp.getContentResolver().delete(MoveProvider.URI_GOALS, null, null);
        // Robolectric runs no permission-checker service, so one is registered here for every
        // test.
        ShadowServiceManager.addBinderService(Context.PERMISSION_CHECKER_SERVICE,
                IPermissionChecker.class, new GrantedPermissions(mApp));
        shadowOf(mApp.getPackageManager()).setPackagesForUid(OTHER_UID, OTHER_PACKAGE);
        // sGrants is static and outlives a test, so it is cleared before each one.
        UriGrantingActivityManager.sGrants.clear();
    }

    @After
    public void tearDown() {
        // Puts the calling uid and pid back, so later tests do not run as the other app.
        ShadowBinder.reset();
    }

    @Test
    public void anotherAppHoldingReadLogsReadsTheStoredGoalAndProfile() throws Exception {
        // Written before asOtherApp, while the calls still run as the test app itself.
        new ContentHandler(mApp).addGoal(new Goal(9000, "steps", true));
        User user = User.getUser(mApp);
        user.setWeight(72.4f);
        user.persist();

        asOtherApp();
        // Only READ_LOGS is recorded for this pid and uid; GrantedPermissions answers from this
        // record.
        shadowOf(mApp).grantPermissions(OTHER_PID, OTHER_UID, Manifest.permission.READ_LOGS);

        try (Cursor goals = query(GoalProviderAPI.URI_GOAL)) {
            assertTrue(goals.moveToFirst());
            assertEquals("steps", goals.getString(goals.getColumnIndex("category")));
            // The goal stored as the number 9000 is read back through getString as the text
            // "9000".
            assertEquals("9000", goals.getString(goals.getColumnIndex("goal")));
        }
        try (Cursor weight = query(UserProfileContract.CONTENT_URI_WEIGHT)) {
            assertTrue(weight.moveToFirst());
            // The 72.4 stored as weight reads as 72 through getInt on the first column.
            assertEquals(72, weight.getInt(0));
        }

    }

    @Test
    public void aWriteToTheLogsWithoutWriteLogsIsRefused() throws Exception {
        asOtherApp();
        shadowOf(mApp).grantPermissions(OTHER_PID, OTHER_UID, Manifest.permission.READ_LOGS);
        Uri logs = LogContract.Log.CONTENT_URI;
        try {
            // Goes through the binder side with caller(), so Android's permission check runs;
            // calling the provider object directly would skip it.
            transport(logs).insert(caller(), logs, log("refused"), null);
            fail("a write without WRITE_LOGS went through");
        } catch (SecurityException expected) {
            // Refused before it reached the provider.
        }
        // Still holding READ_LOGS, the other app sees no row, so the refused insert stored
        // nothing.
        try (Cursor stored = query(logs)) {
            assertFalse(stored.moveToFirst());
        }

        // With WRITE_LOGS added, the same insert passes and returns the new row's URI.
        shadowOf(mApp).grantPermissions(OTHER_PID, OTHER_UID, Manifest.permission.WRITE_LOGS);
        assertNotNull(transport(logs).insert(caller(), logs, log("taken"), null));
        try (Cursor stored = query(logs)) {
            assertTrue(stored.moveToFirst());
            assertEquals("taken", stored.getString(stored.getColumnIndex("uuid")));
            // Exactly one row, the "taken" one: nothing from the refused attempt was left behind.
            assertEquals(1, stored.getCount());
        }
    }

    /**
     * A small log row whose uuid tells the two insert attempts apart.
     */
    private static ContentValues log(String uuid) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put(LogContract.Log.USER, "companion");
        values.put("mimetype", "vnd.example/steps");
        values.put("time", 1000L);
        return values;
    }

    /**
     * Sets what Binder reports as the calling uid and pid; it must run before the provider calls,
     * and tearDown undoes it.
     */
    private void asOtherApp() {
        ShadowBinder.setCallingUid(OTHER_UID);
        ShadowBinder.setCallingPid(OTHER_PID);
    }

    /**
     * Builds the calling identity passed with each binder call, matching asOtherApp and the
     * package mapped in setUp.
     */
    private static AttributionSource caller() {
        return new AttributionSource.Builder(OTHER_UID).setPid(OTHER_PID)
                .setPackageName(OTHER_PACKAGE).build();
    }

    /**
     * Returns the provider's IContentProvider, the binder-side object where the caller's
     * permissions are checked.
     */
    private static IContentProvider transport(Uri uri) {
        ContentProvider provider = ShadowContentResolver.getProvider(uri);
        return provider.getIContentProvider();
    }

    private static Cursor query(Uri uri) throws Exception {
        // Asks for all columns, with no query arguments and no cancellation signal.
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
            // Maps the Context check onto the checker's codes: PERMISSION_GRANTED when the pid and
            // uid hold the permission, PERMISSION_HARD_DENIED otherwise; the message, the flags
            // and the op are ignored.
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
            // Every app op is allowed, so only the permission itself decides.
            return PERMISSION_GRANTED;
        }
    }

    /**
     * The system's URI grants: the activity manager keeps the grants the app makes and answers a
     * URI permission check from them; every other call gets Robolectric's answer (0, false, null).
     */
    @Implements(ActivityManager.class)
    public static class UriGrantingActivityManager extends ShadowActivityManager {

        /**
         * Each entry is {package, uri, mode}, as stored when grantUriPermission is called; static
         * because the proxy is static, and cleared in setUp.
         */
        static final List<Object[]> sGrants = new ArrayList<>();

        /**
         * Robolectric's null proxy, which answers every call not handled below.
         */
        private static final IActivityManager DEFAULT =
                org.robolectric.util.ReflectionHelpers.createNullProxy(IActivityManager.class);

        private static final IActivityManager SERVICE = (IActivityManager) Proxy.newProxyInstance(
                IActivityManager.class.getClassLoader(), new Class<?>[] {IActivityManager.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                            throws Throwable {
                        // Records the grantee package, the URI and the mode flags, and returns
                        // nothing, as the real call does.
                        if (method.getName().equals("grantUriPermission")) {
                            // (caller, package, uri, mode, user)
                            sGrants.add(new Object[] {args[1], args[2], args[3]});
                            return null;
                        }
                        if (method.getName().equals("checkUriPermission")) {
                            // (uri, pid, uid, mode, user, caller)
                            return checkUriPermission((Uri) args[0], (int) args[2],
                                    (int) args[3]);
                        }
                        // Every other method gets the null proxy's answer, with the same
                        // arguments.
                        return method.invoke(DEFAULT, args);
                    }
                });

        /**
         * Shadows ActivityManager.getService, so the code under test reaches SERVICE instead of
         * Robolectric's proxy.
         */
        @Implementation
        protected static IActivityManager getService() {
            return SERVICE;
        }

        /**
         * Grants only if some recorded grant names a package of the uid, the same URI and every
         * requested mode bit. With read (1) and write (2), a grant with mode 3 covers a read
         * request (3 & 1 = 1), but a grant with mode 1 fails a write request (1 & 2 = 0).
         */
        private static int checkUriPermission(Uri uri, int uid, int mode) {
            String[] packages = RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackagesForUid(uid);
            // A uid with no packages matches no grant and so is denied.
            List<String> callers = packages == null ? new ArrayList<String>()
                    : Arrays.asList(packages);
            for (Object[] grant : sGrants) {
                if (callers.contains(grant[0]) && uri.equals(grant[1])
                        && ((int) grant[2] & mode) == mode) {
                    return PackageManager.PERMISSION_GRANTED;
                }
            }
            return PackageManager.PERMISSION_DENIED;
        }
    }

}

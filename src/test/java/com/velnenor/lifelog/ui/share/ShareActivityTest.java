/*
 * Builds the share screen from an IntentBuilder carrying one running summary, then answers its
 * permission request as the system would. It checks the texts the screen binds, then shares. The
 * share path is followed through the started chooser to the ACTION_SEND intent, its content URI,
 * and the file that URI names under filesDir/sharing, whose width proves the captured layout.
 * allow must run right after setup, because the first activity the screen starts is the system
 * permission request.
 */
package com.velnenor.lifelog.ui.share;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share screen shows a summary of the day's values and sends its image as a content URI. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void shareScreenRendersTheSummaryAndSendsItAsAContentUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesHelper.setSocialSharingHintDismissed(app);
        // A run of 30 minutes (1_800_000 ms) over 5000 m with 320 active calories. The date string
        // is shown verbatim.
        Intent intent = new ShareActivity.IntentBuilder(app, ActivityType.RUNNING, false)
                .setDateString("Today")
                .setDuration(30 * 60_000L)
                .setDistance(5000f)
                .setActiveCalories(320)
                .build();

        ShareActivity activity =
                Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // Answers the permission request the screen makes on start before any of its views are
        // checked.
        allow(activity);
        assertTrue(!activity.isFinishing());
        assertEquals("Today", text(activity, R.id.share_date_text));
        assertEquals(app.getString(R.string.social_sharing_time),
                text(activity, R.id.share_detail_text1));
        assertEquals(app.getString(R.string.social_sharing_distance),
                text(activity, R.id.share_detail_text2));
        // The calories value is shown as the plain number, "320".
        assertEquals("320", text(activity, R.id.share_detail_value3));

        // The share layout gets a 600 by 600 frame directly, without a measure pass; this frame
        // sets the width of the captured image checked at the end.
        activity.findViewById(R.id.share_image_layout).layout(0, 0, 600, 600);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
        Intent chooser = null;
        // At most 250 rounds with a 20 ms sleep each, about five seconds. Each round drains the
        // main looper, since the image is written before the chooser is started.
        for (int i = 0; i < 250 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The ACTION_SEND intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The read grant flag lets the app the user picks open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals("com.velnenor.lifelog.fileprovider", image.getAuthority());
        // The provider's query yields the display name and size. The name is then used to locate
        // the file under filesDir/sharing.
        try (Cursor c = app.getContentResolver().query(image, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            String name = c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            assertTrue(c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)) > 0);
            // The summary image is the captured share layout.
            Bitmap shared = BitmapFactory.decodeFile(
                    new File(new File(app.getFilesDir(), "sharing"), name).getPath());
            // A width of 600 matches the frame given to the share layout, so the image is that
            // layout.
            assertEquals(600, shared.getWidth());
        }
    }

    /**
     * The user allows what the screen asks for; the system grants only a permission that the
     * manifest declares.
     */
    private static void allow(Activity activity) throws Exception {
        Application app = activity.getApplication();
        PackageManager pm = app.getPackageManager();
        // The system's permission dialog.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(app).getNextStartedActivity().getAction());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permissions the app's own package declares, as read from the package manager.
        List<String> declared = Arrays.asList(pm.getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (String permission : request.requestedPermissions) {
            // The failure message is the permission's name, so a request for an undeclared
            // permission names itself.
            assertTrue(permission, declared.contains(permission));
            // The platform's entry for the permission, which Robolectric's package manager lacks.
            PermissionInfo info = new PermissionInfo();
            info.name = permission;
            // Each requested permission is registered under the storage group before it is
            // granted.
            info.group = Manifest.permission_group.STORAGE;
            shadowOf(pm).addPermissionInfo(info);
        }
        // The permissions are granted on the shadow first, then the result is delivered. The new
        // int array is all zeros, and zero is PERMISSION_GRANTED, so every permission is reported
        // granted.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    private static String text(ShareActivity activity, int id) {
        // Reads the text of a TextView by id; a view of another type would fail the cast.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

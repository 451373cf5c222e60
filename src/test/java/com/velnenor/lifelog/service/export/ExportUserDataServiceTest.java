/*
 * Runs the export service end to end under Robolectric and checks the CSV files it writes. A
 * content provider is registered under the media store authority, so every file the service
 * inserts and streams out lands in a directory under the app's cache, where the test can read it
 * back. setUp resets the saved export location, registers that provider and persists a user
 * profile. Each test stores its data through the content handlers and then calls export. export
 * builds the start intent with server-formatted dates, starts the service and pumps the main
 * looper until the service leaves the foreground.
 */
package com.velnenor.lifelog.service.export;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.model.ActivityDataResponse;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Exporting a date range writes the profile, activity and weight CSV files to Downloads. */
@RunWith(RobolectricTestRunner.class)
public class ExportUserDataServiceTest {

    /**
     * Milliseconds in one day; data and export ranges are placed relative to the current time in
     * whole days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application mApp;
    private MediaStoreFiles mDownloads;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Resets the saved export location so that every test starts from the same preference
        // state.
        SharedPreferencesHelper.resetExportUri(mApp);
        // The device's media store, where the files of Downloads are kept.
        mDownloads = Robolectric.setupContentProvider(MediaStoreFiles.class, MediaStore.AUTHORITY);
        // The persisted user is what the profile file's Username row is read from.
        User user = User.newEmptyUser(mApp);
        user.setUserName("Alex");
        user.persist();
    }

    @Test
    public void exportWritesTheRangesRowsAndHeadersOnlyForAnEmptyRange() throws Exception {
        // Three days ago. The walk and the weight both sit at start + DAY, so the range
        // start..start + 2 days contains them both.
        long start = System.currentTimeMillis() - 3 * DAY;
        // A one-minute walk (60,000 ms) with a single step count of 1234, which the activity file
        // must render as "Number of steps: 1234".
        PhysicalData walk = new PhysicalData(0, "walk-1", "", start + DAY, start + DAY + 60_000,
                "Walking", new int[] {1234}, new float[] {50f}, "900", new String[0]);
        // Stored as one sync response in which only the physical data array holds an entry.
        ContentHandlerFactory.getSyncDataHandler(mApp).addActivityData(Collections.singletonList(
                new ActivityDataResponse(new ApplicationData[0], new PhysicalData[] {walk},
                        new MusicData[0], new PhysicalData[0], new SleepData[0])));
        ContentHandlerFactory.getWeightHandler(mApp).addWeightData(72.5f, start + DAY);

        export(start, start + 2 * DAY);
        assertTrue(mDownloads.text("LifelogProfileData.csv").contains("Username,\"Alex\""));
        List<String> activity = mDownloads.lines("LifelogActivityData.csv");
        // One header line plus one row for the walk.
        assertEquals(2, activity.size());
        assertEquals("\"Time\",\"Activity Type\",\"Data\"", activity.get(0));
        assertTrue(activity.get(1), activity.get(1).contains("Number of steps: 1234"));
        List<String> weight = mDownloads.lines("LifelogWeightData.csv");
        assertEquals(2, weight.size());
        // The weight is the last column and is written quoted.
        assertTrue(weight.get(1), weight.get(1).endsWith(",\"72.5\""));

        // A range before the data: the same files hold only their headers.
        export(start - 10 * DAY, start - 9 * DAY);
        // The range from 13 to 12 days ago ends before both entries, and the files are opened
        // afresh, so only their header lines remain.
        assertEquals(Collections.singletonList("\"Time\",\"Activity Type\",\"Data\""),
                mDownloads.lines("LifelogActivityData.csv"));
        assertEquals(Collections.singletonList("\"Time\",\"Weight (kg)\""),
                mDownloads.lines("LifelogWeightData.csv"));
    }

    @Test
    public void theServiceStopsItselfOnceTheExportEnds() throws Exception {
        long now = System.currentTimeMillis();
        // A range of the last day; the test needs no data, only that the export finishes.
        ExportUserDataService service = export(now - DAY, now);
        // Left started, it would be started again with the same dates after the process dies.
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
    }

    /** Starts the export as the profile screen's date dialog does, and waits for its end. */
    private ExportUserDataService export(long from, long to) throws Exception {
        // Cleared so that a failure message lists only the files opened by this run.
        mDownloads.written.clear();
        // Both bounds are passed as strings made by TimeUtils.parseToServerTime, not as epoch
        // milliseconds.
        Intent intent = new Intent(mApp, ExportUserDataService.class)
                .putExtra(ExportUserDataService.START_DATE_KEY, TimeUtils.parseToServerTime(from))
                .putExtra(ExportUserDataService.END_DATE_KEY, TimeUtils.parseToServerTime(to));
        // Runs onCreate, then onStartCommand with flags 0 and start id 1; get returns the service
        // instance that the shadow checks use.
        ExportUserDataService service = Robolectric.buildService(ExportUserDataService.class,
                intent).create().startCommand(0, 1).get();
        // A deadline ten seconds ahead, in nanoseconds (10,000,000,000 ns).
        long end = System.nanoTime() + 10_000_000_000L;
        // The task leaves the foreground when the last file is written.
        while (!Shadows.shadowOf(service).isForegroundStopped()) {
            if (System.nanoTime() > end) {
                // The message names every file whose stream was opened, which shows how far the
                // export got.
                fail("export did not finish; written: " + mDownloads.written);
            }
            // Runs the work posted to the main looper; the sleep lets work on other threads
            // progress between checks.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return service;
    }

    /** Stand-in for the device's MediaStore files table: rows by id, contents in files. */
    public static class MediaStoreFiles extends ContentProvider {
        /**
         * Maps row id to display name. Ids come from the map size and delete never removes an
         * entry, so each insert gets a new id: 1, 2, 3 and so on.
         */
        private final Map<Long, String> mNames = new HashMap<>();
        /**
         * Display names, in order, of the files whose output stream was opened. It is wrapped as
         * synchronized for access from more than one thread.
         */
        final List<String> written = Collections.synchronizedList(new java.util.ArrayList<String>());
        private File mDir;

        @Override
        public boolean onCreate() {
            mDir = new File(getContext().getCacheDir(), "Download");
            // mkdirs returns false when the directory already exists, so isDirectory keeps a
            // repeated create from failing.
            return mDir.mkdirs() || mDir.isDirectory();
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = mNames.size() + 1;
            final String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            mNames.put(id, name);
            // The row URI is the insert URI with the id appended, for example .../1 for the first
            // file.
            Uri row = ContentUris.withAppendedId(uri, id);
            // The row's file is written through the resolver's output stream.
            Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row,
                    new Supplier<OutputStream>() {
                        @Override
                        public OutputStream get() {
                            // A name is recorded when its stream is opened, not when the row is
                            // inserted.
                            written.add(name);
                            try {
                                // FileOutputStream truncates an existing file. A second export to
                                // the same name therefore replaces the earlier contents rather
                                // than appending to them.
                                return new FileOutputStream(new File(mDir, name));
                            } catch (FileNotFoundException e) {
                                // Wrapped as unchecked, because Supplier.get cannot throw a
                                // checked exception.
                                throw new IllegalStateException(e);
                            }
                        }
                    });
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // The projection, selection and sort order are ignored; the cursor always has one row
            // with the DATA column set to the row file's path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {file(uri).getPath()});
            return cursor;
        }

        private File file(Uri uri) {
            // The trailing id of the URI selects the display name recorded at insert.
            return new File(mDir, mNames.get(ContentUris.parseId(uri)));
        }

        /**
         * Reads the whole file as UTF-8, line breaks included.
         */
        String text(String name) throws Exception {
            return new String(Files.readAllBytes(new File(mDir, name).toPath()),
                    StandardCharsets.UTF_8);
        }

        /**
         * Returns the lines without their terminators, so the lists compare directly with the
         * expected strings.
         */
        List<String> lines(String name) throws Exception {
            return Files.readAllLines(new File(mDir, name).toPath(), StandardCharsets.UTF_8);
        }

        @Override
        public String getType(Uri uri) {
            // The same type is returned for every URI.
            return "text/csv";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

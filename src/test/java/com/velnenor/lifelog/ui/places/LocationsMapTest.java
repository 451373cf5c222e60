/*
 * Drives the locations screen and its map under Robolectric: location fixes and a walk are written
 * through the sync data handler, the screen is started on that day, and what the map view paints
 * is read back through a recording Canvas. The first test is one chain in which each step depends
 * on the state the previous one left in the provider or the main looper: storage, drawing, the
 * button checks, two taps on the drawn marker, the picker screen and finally the stored location
 * type. The second test captures the GoogleMap from getMapAsync and checks the map delegate
 * against it. The third asks ActivitySegmentHelper directly for the suggested place. fix builds
 * the JSON that Gson turns into MoveLocation arrays, tap sends a down and up pair at one point,
 * and MapDrawing collects marker centres, a line count and their joint bounds on each draw.
 */
package com.velnenor.lifelog.ui.places;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.Gson;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.mapcompability.MapFactory;
import com.velnenor.lifelog.mapcompatibility.api.MapDelegate;
import com.velnenor.lifelog.mapcompatibility.api.MapLoadedListener;
import com.velnenor.lifelog.mapcompatibility.api.MapLocationType;
import com.velnenor.lifelog.model.ActivityDataResponse;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.ui.location.LocationTypePicker;
import com.velnenor.lifelog.ui.location.LocationsActivity;
import com.velnenor.lifelog.utils.ActivitySegmentHelper;
import com.velnenor.lifelog.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static com.velnenor.lifelog.ui.places.PlacesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A day's location segments are drawn on the map as a place marker and lines, and naming the
 * place from its marker stores its type.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsMapTest {
    /**
     * One hour in milliseconds, used for every time offset below; for example, day + 9 * HOUR +
     * 300_000 is 9:05 on that day.
     */
    private static final long HOUR = 3600_000L;

    @Test
    public void segmentsAreDrawnAndNamingThePlaceStoresItsType() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted on the shadow application before the screen is
        // built, so the screen sees them as held when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Start of yesterday. Every fix up to 9:16 is then in the past and on one complete day,
        // whatever the current hour.
        long day = TimeUtils.getStartOfDay(System.currentTimeMillis() - 24 * HOUR);
        final SyncDataHandler data = ContentHandlerFactory.getSyncDataHandler(app);
        // At home from 8 to 9 (a stay long enough to be suggested as a place), then a walk.
        List<MoveLocation[]> locations = new ArrayList<>();
        // The first fix covers the hour-long stay from 8:00 to 9:00, and the next two are
        // one-minute fixes at 9:05 and 9:15 at other points. All three go into one MoveLocation
        // array, which is one entry of the list passed to addLocations.
        locations.add(new Gson().fromJson("[" + fix(day + 8 * HOUR, day + 9 * HOUR, "59.33,18.06")
                + "," + fix(day + 9 * HOUR + 300_000, day + 9 * HOUR + 360_000, "59.335,18.07")
                + "," + fix(day + 9 * HOUR + 900_000, day + 9 * HOUR + 960_000, "59.34,18.08")
                + "]", MoveLocation[].class));
        data.addLocations(locations);
        // A walk from 9:00 to 9:30 (1800_000 ms later) that spans the two moving fixes. It is
        // stored as the only physical entry of a single activity response whose other arrays are
        // empty.
        PhysicalData walk = new PhysicalData(0, "walk1", null, day + 9 * HOUR,
                day + 9 * HOUR + 1800_000L, "Walk", new int[] {2400}, new float[] {20f}, "1500 m",
                new String[0]);
        data.addActivityData(Collections.singletonList(new ActivityDataResponse(
                new ApplicationData[0], new PhysicalData[] {walk}, new MusicData[0],
                new PhysicalData[0], new SleepData[0])));

        // Noon of the same day, which falls inside the day that holds the stored data.
        Intent intent = new Intent(app, LocationsActivity.class)
                .putExtra(LocationsActivity.EXTRA_TIMESTAMP, day + 12 * HOUR);
        LocationsActivity activity = Robolectric.buildActivity(LocationsActivity.class, intent)
                .setup().get();
        // The map fragment's own view is the one that is drawn and tapped. The buttons checked
        // below are looked up on the activity instead.
        final View map = activity.getFragmentManager()
                .findFragmentById(R.id.locations_activity_map).getView();
        // One recorder serves every poll. Each record call resets markers and lines, while bounds
        // is reset by the first shape drawn, so a draw that paints nothing leaves the previous
        // bounds in place.
        final MapDrawing drawing = new MapDrawing();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Half a second of looper time per poll lets the camera animation and posted work
                // advance. The outer waitFor also sleeps 10 ms between polls and gives up after
                // 500 polls.
                ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
                drawing.record(map);
                // The camera, once its animation ends, fits the day's place and lines.
                return drawing.markers.size() == 1 && drawing.lines >= 1
                        && drawing.bounds.width() > map.getWidth() / 2f;
            }
        });

        // They stand clear of the map's buttons.
        for (int id : new int[] {R.id.toggle_map_type, R.id.reset_zoom}) {
            // Each button's frame is built from its layout edges. Any overlap with the union of
            // the marker and the lines fails the test.
            View button = activity.findViewById(id);
            assertFalse(RectF.intersects(drawing.bounds, new RectF(button.getLeft(),
                    button.getTop(), button.getRight(), button.getBottom())));
        }

        // A tap on the place shows its window, a second tap on it opens the place picker.
        tap(map, drawing.markers.get(0));
        // Two seconds of looper time let the first tap's info window settle. The marker is then
        // recorded again, because the second tap aims at the marker's position as it is drawn
        // after the first tap.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        drawing.record(map);
        tap(map, drawing.markers.get(0));
        // The picker is read from the shadow application's started-activity queue. Its extra must
        // be the coordinate of the 8:00–9:00 stay, not that of a later fix.
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertNotNull(picker);
        assertEquals(LocationTypePicker.class.getName(), picker.getComponent().getClassName());
        assertEquals("59.33,18.06", picker.getStringExtra(LocationTypePicker.LOCATION_EXTRA));

        // The picker is built from the started intent, so it receives the same LOCATION_EXTRA the
        // map passed.
        LocationTypePicker pickerActivity = Robolectric.buildActivity(LocationTypePicker.class,
                picker).setup().get();
        ((RadioButton) pickerActivity.findViewById(R.id.location_type_home)).setChecked(true);
        ((EditText) pickerActivity.findViewById(R.id.location_picker_name)).setText("Our flat");
        // OK finishes the picker, but the location type is written in the background, so the test
        // waits for it below.
        pickerActivity.findViewById(R.id.location_picker_ok).performClick();
        assertTrue(pickerActivity.isFinishing());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return data.getAllLocationTypes().size() == 1;
            }
        });
        LocationType stored = data.getAllLocationTypes().get(0);
        // The type is stored as the localized home label string, so it is compared against the
        // app's resource and not a constant.
        assertEquals(app.getString(R.string.building_home), stored.getType());
        assertEquals("Our flat", stored.getName());
        assertEquals("59.33,18.06", stored.getLocation());
    }

    @Test
    public void aPlaceDrawnAgainAfterTheMapIsClearedKeepsItsMarker() {
        Application app = RuntimeEnvironment.getApplication();
        // MapFactory is set up with the application before it creates the delegate for the
        // fragment.
        MapFactory.setup(app);
        MapFragment fragment = MapFragment.newInstance();
        MapDelegate delegate = MapFactory.createMapDelegate(fragment, app, new MapLoadedListener() {
            @Override
            public void onMapLoaded() {
            }
        });
        // A one-element array lets the anonymous callback hand the map out. It stays null until
        // the main looper runs the callback.
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Draining the main looper runs onMapReady, so map[0] is set before the delegate adds
        // markers.
        ShadowLooper.idleMainLooper();
        // The same drawable is passed for both icon arguments.
        MapLocationType home = new MapLocationType("59.33,18.06", "home", "Our flat",
                R.drawable.ic_place_map_home, R.drawable.ic_place_map_home);

        // A map view redraws its places by clearing the map and adding them again.
        delegate.addLocationMarker(home, false, 0.5f);
        delegate.clear();
        delegate.addLocationMarker(home, false, 0.5f);

        // The map's marker list is read reflectively. Exactly one entry shows that clear removed
        // the first marker and that the second add placed a new one.
        assertEquals(1, ReflectionHelpers.<List<?>>callInstanceMethod(map[0], "markers").size());
    }

    @Test
    public void aLongStayEndedByAMoveIsSuggestedAsAPlace() {
        Application app = RuntimeEnvironment.getApplication();
        // 9:00 two days back, so the whole hour being queried lies in the past.
        long nine = TimeUtils.getStartOfDay(System.currentTimeMillis() - 48 * HOUR) + 9 * HOUR;
        // At one spot from 9:00 to 9:55, then 2 km away until 10:00.
        List<MoveLocation[]> locations = new ArrayList<>();
        // Fixes at 9:00–9:01 and 9:45–9:46 at the same point form a stay of about 55 minutes until
        // the 9:55 fix, which is 2 km away.
        locations.add(new Gson().fromJson("[" + fix(nine, nine + 60_000, "59.33,18.06")
                + "," + fix(nine + 2700_000, nine + 2760_000, "59.33,18.06")
                + "," + fix(nine + 3300_000, nine + 3360_000, "59.34,18.08") + "]",
                MoveLocation[].class));
        ContentHandlerFactory.getSyncDataHandler(app).addLocations(locations);

        // Queries the hour from 9:00 to 10:00. The first segment must carry a location type whose
        // location is the stay's coordinate.
        List<ActivitySegment> segments =
                ActivitySegmentHelper.getPhysicalDataForLocationsView(app, nine, nine + HOUR);
        assertEquals("59.33,18.06", segments.get(0).getLocationType().getLocation());
    }

    /** A location as the server sends it. */
    private static String fix(long start, long end, String location) {
        // The id is the start time as text, so fixes with different starts get different ids. Both
        // times go through TimeUtils.parseToServerTime, and the location string is inserted
        // unescaped, so it must contain no quote characters.
        return "{\"id\":\"" + start + "\",\"time\":\"" + TimeUtils.parseToServerTime(start) + "\",\"endTime\":\""
                + TimeUtils.parseToServerTime(end) + "\",\"location\":\"" + location + "\"}";
    }

    private static void tap(View view, float[] point) {
        // Both events share this down time, and the up event is stamped 50 ms later, which makes a
        // short press at one point.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                point[0], point[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP,
                point[0], point[1], 0));
        // Draining the looper after the up event lets the map's click handling run before the
        // caller records or reads the started activity.
        ShadowLooper.idleMainLooper();
    }

    /** What the map's view draws: a marker is a dot, a line a path; bounds holds them all. */
    private static final class MapDrawing extends Canvas {
        /**
         * Centres of the circles drawn during the latest record, in draw order; the test taps
         * markers.get(0).
         */
        final List<float[]> markers = new ArrayList<>();
        /**
         * Union of every circle centre and path bound from the latest draw that painted something.
         */
        final RectF bounds = new RectF();
        int lines;

        /**
         * Resets the counters, then draws the view hierarchy into this canvas, so the overrides
         * below see every circle and path the map's views paint.
         */
        void record(View map) {
            markers.clear();
            lines = 0;
            map.draw(this);
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            markers.add(new float[] {cx, cy});
            // A marker adds only its centre point to the bounds; its radius is ignored.
            add(new RectF(cx, cy, cx, cy));
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            // The counter is raised before add, so add's first-shape check already counts this
            // path.
            lines++;
            RectF line = new RectF();
            // Exact bounds of the path (the true flag), so curved lines are measured by their
            // drawn extent.
            path.computeBounds(line, true);
            add(line);
        }

        private void add(RectF rect) {
            if (lines + markers.size() == 1) {
                bounds.set(rect);
            }
            // Both corners are joined. For a marker the corners coincide, and for the first shape
            // the union changes nothing after set.
            bounds.union(rect.left, rect.top);
            bounds.union(rect.right, rect.bottom);
        }
    }
}

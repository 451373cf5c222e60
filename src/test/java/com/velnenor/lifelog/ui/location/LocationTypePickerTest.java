package com.velnenor.lifelog.ui.location;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.ui.graph.GraphTesting;
import com.velnenor.lifelog.ui.recyclerview.adapter.BaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTypePickerTest {

    /** A map marker without a known type opens the picker with only its location. */
    @Test
    public void locationWithoutTypeOpensThePicker() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocationTypePicker.class)
                .putExtra(LocationTypePicker.LOCATION_EXTRA, "59.33,18.06");
        LocationTypePicker picker = Robolectric.buildActivity(LocationTypePicker.class, intent)
                .setup().get();
        assertEquals(app.getString(R.string.map_dialog_location_other),
                ((EditText) picker.findViewById(R.id.location_picker_name)).getText().toString());
        assertFalse(picker.findViewById(R.id.location_picker_ok).isEnabled());
    }

    /** A place given another type under the same name is stored with the new type. */
    @Test
    public void changedTypeUnderTheSameNameIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GraphTesting.freshUser(app);
        SyncDataHandler data = ContentHandlerFactory.getSyncDataHandler(app);
        String home = app.getString(R.string.building_home);
        String office = app.getString(R.string.building_office);
        data.addLocationTypes(Collections.singletonList(
                new LocationType(app, "59.33,18.06", home, "Our flat")));
        Intent intent = new Intent(app, LocationTypePicker.class)
                .putExtra(LocationTypePicker.LOCATION_EXTRA, "59.33,18.06")
                .putExtra(LocationTypePicker.LOCATION_TYPE_EXTRA, home)
                .putExtra(LocationTypePicker.LOCATION_TYPE_NAME_EXTRA, "Our flat");
        LocationTypePicker picker = Robolectric.buildActivity(LocationTypePicker.class, intent)
                .setup().get();
        ((RadioButton) picker.findViewById(R.id.location_type_work)).setChecked(true);
        ((EditText) picker.findViewById(R.id.location_picker_name)).setText("Our flat");
        picker.findViewById(R.id.location_picker_ok).performClick();
        List<LocationType> stored = data.getAllLocationTypes();
        for (int i = 0; i < 300
                && (stored.size() != 1 || !office.equals(stored.get(0).getType())); i++) {
            Thread.sleep(10);
            stored = data.getAllLocationTypes();
        }
        assertEquals(office, stored.get(0).getType());
        assertEquals("Our flat", stored.get(0).getName());
    }

    /** Edit on a still segment that has no place yet opens the picker. */
    @Test
    public void editOnStillSegmentWithoutPlaceOpensThePicker() {
        Activity activity = Robolectric.buildActivity(LocationsActivity.class).setup().get();
        SessionDetailsCardHandler card = new SessionDetailsCardHandler(
                activity.findViewById(R.id.session_details_container), null);
        card.setSessionList(Collections.singletonList(segment(ActivityType.STILL)), false);
        card.setSelected(true, 0);
        activity.findViewById(R.id.session_details_header_edit).performClick();
        assertEquals(LocationTypePicker.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A reload with fewer segments than the selected position hides the card. */
    @Test
    public void shorterListHidesTheCardOfAGoneSegment() {
        Activity activity = Robolectric.buildActivity(LocationsActivity.class).setup().get();
        View cardView = activity.findViewById(R.id.session_details_container);
        SessionDetailsCardHandler card = new SessionDetailsCardHandler(cardView, null);
        card.setSessionList(Arrays.asList(segment(ActivityType.STILL),
                segment(ActivityType.WALKING)), false);
        card.setSelected(true, 1);
        card.setSessionList(Collections.singletonList(segment(ActivityType.STILL)), false);
        assertEquals(View.GONE, cardView.getVisibility());
    }

    /** Deselecting the selected card clears its selection. */
    @Test
    public void deselectingTheSelectedCardClearsIt() {
        LocationsActivity activity =
                Robolectric.buildActivity(LocationsActivity.class).setup().get();
        SessionBoardHandler board = new SessionBoardHandler(activity, activity,
                activity.findViewById(R.id.sessionsboard));
        board.updateContent(Collections.singletonList(segment(ActivityType.STILL)), true);
        board.setSelected(true, 0, false);
        board.setSelected(false, 0, false);
        RecyclerView list = (RecyclerView) activity.findViewById(
                R.id.locations_activity_sessions_recycler_view);
        assertFalse(((SessionCardItem) ((BaseAdapter) list.getAdapter()).getItem(0)).getModel()
                .isSelected());
    }

    private static ActivitySegment segment(ActivityType type) {
        long now = System.currentTimeMillis();
        return new ActivitySegment(type, now - 3600_000L, now, new ArrayList<ActivityData>(),
                null, new ArrayList<MoveLocation>());
    }
}

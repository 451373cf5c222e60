package com.velnenor.lifelog.ui.location;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.velnenor.lifelog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
}

/*
 * Activity in which the user picks a type for a location and names it, then creates, renames,
 * retypes or deletes the saved entry through DataRetriever. Each change is also reported as an
 * analytics event. onCreate reads the intent extras to preselect the matching type button, to fill
 * the name field, and to decide whether it is creating a new entry or editing the one stored under
 * the old name. Listeners keep the OK button tied to the name field and copy the chosen button's
 * label into the name. Both buttons close the activity, and turning the device to landscape closes
 * it without saving.
 */
package com.velnenor.lifelog.ui.location;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.service.DataRetriever;

public class LocationTypePicker extends Activity {

    /**
     * These are the intent extra keys, and each is read as a String.
     */
    public static final String LOCATION_EXTRA = "location";

    public static final String LOCATION_TYPE_EXTRA = "location_type";

    public static final String LOCATION_TYPE_NAME_EXTRA = "location_type_name";

    /**
     * When true, OK creates an entry keyed by the new name; when false, OK edits the entry stored
     * under the old name and the delete button is shown.
     */
    private boolean mNewLocation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.location_type_picker);

        final EditText nameField = (EditText)findViewById(R.id.location_picker_name);
        final RadioGroup radioGroup = (RadioGroup)findViewById(R.id.location_radio_group);
        final Button okButton = (Button)findViewById(R.id.location_picker_ok);
        final Button deleteButton = (Button)findViewById(R.id.location_picker_delete);

        String location = null;
        String oldName = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            location = extras.getString(LOCATION_EXTRA);
            String locationType = extras.getString(LOCATION_TYPE_EXTRA);
            if (locationType != null) {
                // The casts require every child of the group to be a RadioButton with a String
                // tag. Tags match the passed type without regard to case, and if none matches, no
                // button is checked.
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    RadioButton rb = (RadioButton)radioGroup.getChildAt(i);
                    if (((String)rb.getTag()).equalsIgnoreCase(locationType)) {
                        radioGroup.check(rb.getId());
                        break;
                    }
                }
            }

            oldName = extras.getString(LOCATION_TYPE_NAME_EXTRA);

            // A suggested place always counts as new, even if a name was passed. Its field stays
            // empty and shows only a hint, so OK stays disabled until the user types a name.
            final boolean isSuggestedPlace = getResources()
                    .getString(R.string.building_suggested).equals(locationType);
            // An entry counts as existing only when a name was passed and the type is not the
            // suggested one.
            if (! TextUtils.isEmpty(oldName) && ! isSuggestedPlace) {
                nameField.setText(oldName);
            } else {
                if (isSuggestedPlace) {
                    nameField.setHint(getResources()
                            .getString(R.string.map_dialog_location_suggested_other));
                } else {
                    // Starts from the checked button's label, or from the other name when no
                    // button matched the passed type.
                    final RadioButton checked = (RadioButton)findViewById(radioGroup
                            .getCheckedRadioButtonId());
                    nameField.setText(checked != null ? checked.getText()
                            : getResources().getString(R.string.map_dialog_location_other));
                }
                mNewLocation = true;
            }
        } else {
            // With no extras at all, the location is null, so OK and delete only close the
            // activity.
            nameField.setText(getResources().getString(R.string.map_dialog_location_other));
            mNewLocation = true;
        }

        nameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty name disables OK, and any text enables it again.
                if (TextUtils.isEmpty(s)) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // At the start, OK needs both a checked type and a nonempty name; for example, a type that
        // matched no button leaves OK disabled even though the field holds a default name.
        okButton.setEnabled(radioGroup.getCheckedRadioButtonId() != -1
                && nameField.getText().length() > 0);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                final RadioButton rButton = (RadioButton)findViewById(checkedId);
                // Picking a type replaces any name the user typed with that button's label.
                nameField.setText(rButton.getText());
                okButton.setEnabled(true);
            }
        });

        // These final copies are taken for the listeners. The checked id is captured at open time
        // so OK can tell whether the type was changed.
        final String savedLocation = location;
        final String savedOldName = oldName;
        final int savedCheckedId = radioGroup.getCheckedRadioButtonId();
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (savedLocation != null) {
                    final RadioButton rb = (RadioButton)findViewById(radioGroup
                            .getCheckedRadioButtonId());
                    if (rb != null) {
                        String type = (String)rb.getTag();
                        // A suggested type is saved as the other type.
                        if (getResources().getString(R.string.building_suggested).equals(type)) {
                            type = getResources().getString(R.string.building_other);
                        }
                        String name = nameField.getText().toString().trim();
                        // Every click builds a new DataRetriever from the application context.
                        DataRetriever dataretriever = new DataRetriever(getApplicationContext());
                        Event event = null;
                        if (mNewLocation) {
                            dataretriever.postLocationType(name, new LocationType(
                                    getApplicationContext(), savedLocation, type, name));
                            event = EventFactory.createEvent(
                                    EventCategory.LOCATIONS, EventAction.CREATE, type);

                            Analytics.createBuilder(AnalyticService.GOOGLE)
                                    .setAccountType(AccountType.CLIENT)
                                    .addUserEvent(event)
                                    .reportEvents();
                        } else {
                            // The post is keyed by the old name so the entry is renamed or retyped.
                            // If neither name nor type changed, nothing is posted or reported.
                            if (savedOldName != null && (!name.equals(savedOldName)
                                    || rb.getId() != savedCheckedId)) {
                                // old name found overwrite it
                                dataretriever.postLocationType(savedOldName, new LocationType(
                                        getApplicationContext(), savedLocation, type, name));
                                event = EventFactory.createEvent(
                                        EventCategory.LOCATIONS, EventAction.EDIT, type);

                                Analytics.createBuilder(AnalyticService.GOOGLE)
                                        .setAccountType(AccountType.CLIENT)
                                        .addUserEvent(event)
                                        .reportEvents();
                            }
                        }
                    }
                }
                finish();
            }
        });

        if (!mNewLocation) {
            // Only an existing entry can be deleted, so new entries keep the button at its layout
            // visibility.
            deleteButton.setVisibility(View.VISIBLE);
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (savedLocation != null) {
                    if (!mNewLocation) {
                        DataRetriever dataretriever = new DataRetriever(getApplicationContext());
                        // Deleting is keyed by the name the entry was opened with, not by what is
                        // now in the field, and the event always carries the same fixed label.
                        dataretriever.deleteLocationType(savedOldName);

                        Event event = EventFactory.createEvent(
                                EventCategory.LOCATIONS, EventAction.DELETE,
                                "Deleting location type");

                        Analytics.createBuilder(AnalyticService.GOOGLE)
                                .setAccountType(AccountType.CLIENT)
                                .addUserEvent(event)
                                .reportEvents();
                    }
                }
                finish();
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A switch to landscape closes the picker without saving, while other configuration
        // changes only reach the superclass.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            finish();
        }
        super.onConfigurationChanged(newConfig);
    }
}

/*
 * Lets the user choose a location type and name for one location, then posts the choice through
 * DataRetriever. onCreate reads the location, current type and current name from the intent
 * extras, preselects the radio button whose tag matches the type and fills the name field. A text
 * watcher and the radio group listener switch the OK button on and off. OK compares the final
 * choice with values captured at start-up to decide whether to post, and under which name.
 */
package com.velnenor.lifelog.ui;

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
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.service.DataRetriever;

/**
 * Presents a list of location types which the user can choose between when
 * tagging a location.
 */
public class LocationTypePicker extends Activity {

    /**
     * The location for which a user can choose a location type
     */
    public final static String LOCATION_EXTRA = "location";

    /**
     * The current location type in String format
     */
    public final static String LOCATION_TYPE_EXTRA = "location_type";

    /**
     * The current name of the location
     */
    public final static String LOCATION_TYPE_NAME_EXTRA = "location_type_name";

    /**
     * True when the intent carried no non-empty name; OK then posts under the entered name without
     * comparing against an old one.
     */
    private boolean mNewLocation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.location_type_picker);

        final EditText nameField = (EditText)findViewById(R.id.location_picker_name);
        final RadioGroup radioGroup = (RadioGroup)findViewById(R.id.location_radio_group);
        final Button okButton = (Button)findViewById(R.id.location_picker_ok);
        Button cancelButton = (Button)findViewById(R.id.location_picker_cancel);

        Bundle b = getIntent().getExtras();
        String location = null;
        if (b != null) {
            location = b.getString(LOCATION_EXTRA);
            String locationType = b.getString(LOCATION_TYPE_EXTRA);
            if (locationType != null) {
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    RadioButton child = (RadioButton)radioGroup.getChildAt(i);
                    // Button tags hold the type strings, and matching ignores case, so a stored
                    // type that differs only in letter case still selects its button; the first
                    // match wins.
                    if (((String)child.getTag()).equalsIgnoreCase(locationType)) {
                        radioGroup.check(child.getId());
                        break;
                    }
                }
            }
            String name = b.getString(LOCATION_TYPE_NAME_EXTRA);
            if (!TextUtils.isEmpty(name)) {
                nameField.setText(name);
            } else {
                // Use name of selected button
                RadioButton checkedButton = (RadioButton)findViewById(radioGroup.getCheckedRadioButtonId());
                // With no stored name, the field shows the preselected button's label, or the
                // generic other-location string if no button matched the type.
                nameField.setText(checkedButton != null ? checkedButton.getText()
                        : getResources().getString(R.string.map_dialog_location_other));
                mNewLocation = true;
            }
        } else {
            // Without extras there is no location, so OK will only close the screen.
            nameField.setText(getResources().getString(R.string.map_dialog_location_other));
            mNewLocation = true;
        }
        final String capturedLocation = location;

        TextWatcher nameFieldTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit that leaves the field empty disables OK, so a blank name cannot be
                // submitted.
                if (TextUtils.isEmpty(s)) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }
        };
        nameField.addTextChangedListener(nameFieldTextWatcher);

        // The name was filled in before the watcher was attached, so OK's initial state is set
        // here: enabled only if a type was preselected.
        okButton.setEnabled(radioGroup.getCheckedRadioButtonId() == -1 ? false : true);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Use name of selected button
                RadioButton selectedButton = (RadioButton)findViewById(checkedId);
                // Picking a type replaces whatever name was typed with that button's label, which
                // also fires the text watcher.
                nameField.setText(selectedButton.getText());

                okButton.setEnabled(true);
            }
        });
        // Snapshots taken after preselection and before any user input; the OK handler compares
        // against them to detect edits.
        final String capturedOldName = b == null ? null : b.getString(LOCATION_TYPE_NAME_EXTRA);
        final int capturedCheckedId = radioGroup.getCheckedRadioButtonId();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is posted without a location or a checked type; in either case OK just
                // closes the screen.
                if (capturedLocation != null) {
                    RadioButton selectedButton =
                            (RadioButton)findViewById(radioGroup.getCheckedRadioButtonId());
                    if (selectedButton != null) {
                        String type = (String)selectedButton.getTag();
                        String name = nameField.getText().toString().trim();

                        DataRetriever dataretreiver = new DataRetriever(getApplicationContext());
                        // if newly edited, just post it
                        if (mNewLocation) {
                            // A new entry is posted keyed by the entered name.
                            dataretreiver.postLocationType(name, new LocationType(
                                    getApplicationContext(), capturedLocation, type, name));
                        } else {
                            // else, post it under the old name if the name or type has changed
                            if (capturedOldName != null && (!name.equals(capturedOldName)
                                    || selectedButton.getId() != capturedCheckedId)) {
                                // An existing entry is reposted, keyed by its old name, only if
                                // the trimmed name differs from it or another button is checked;
                                // for example, old name "Gym", typed "Gym " and the same button
                                // posts nothing.
                                dataretreiver.postLocationType(capturedOldName, new LocationType(
                                        getApplicationContext(), capturedLocation, type, name));
                            }
                        }

                    }
                }
                // The screen closes after OK whether or not anything was posted.
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Turning to landscape closes the picker instead of laying it out again; other changes get
        // the default handling.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
        }
        super.onConfigurationChanged(newConfig);
    }

}

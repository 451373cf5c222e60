/*
 * Shows the settings screen as a list of headers loaded from an XML resource, each opening one of
 * four permitted fragments. Headers are held in mHeaders, saved in and restored from the instance
 * state bundle, and rendered by HeaderAdapter. Most rows show a title and summary; the about
 * header's row carries a switch that reads and writes the logger-enabled setting through
 * SettingsManager. While the activity is resumed, it listens for setting changes and rebuilds the
 * headers when the logger key changes. Picker dialog results and activity results are forwarded to
 * the ProfileFragment whose id must first be set through setProfileFragmentId.
 */
package com.velnenor.lifelog.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.setting.ui.LoggerSettingsFragment;
import com.velnenor.lifelog.logger.setting.ui.SmartwearDeviceListFragment;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SettingsActivity presents sub items in the lifelog settings in a list structure.
 */
public final class SettingsActivity extends PreferenceActivity implements
        DoublePickerDialogFragment.OnValueSelectedListener, SettingsManager.SettingChangedListener {

    /**
     * Bundle key under which the header list is saved and restored.
     */
    private static final String HEADERS_TAG = "headers_tag";
    /**
     * Only a change to this setting key triggers a header rebuild in onSettingChanged.
     */
    private static final String LOGGER_ENABLED = "preferences_logger_enabled";
    private SettingsManager mSettingsManager;
    /**
     * After onBuildHeaders this refers to the framework's own target list, so the adapter built in
     * setListAdapter sees the same headers.
     */
    private List<Header> mHeaders = new ArrayList<Header>();
    /**
     * Id used to find the ProfileFragment. It stays 0 until setProfileFragmentId is called.
     */
    private int mProfileFragmentID;

    public void setProfileFragmentId(int id) {
        mProfileFragmentID = id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsManager = SettingsManager.getInstance(getApplicationContext());
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Headers saved by onSaveInstanceState are appended to the list, which is still empty at
        // this point unless onBuildHeaders has already filled it.
        if (savedInstanceState != null) {
            ArrayList<Header> list = savedInstanceState.getParcelableArrayList(HEADERS_TAG);
            if (list != null) {
                mHeaders.addAll(list);
            }
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.settings_preference_header, target);
        // The list is kept by reference rather than copied, so later rebuilds through
        // invalidateHeaders update mHeaders too.
        mHeaders = target;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The cast needs mHeaders to be an ArrayList at runtime; any other List type throws
        // ClassCastException here.
        outState.putParcelableArrayList(HEADERS_TAG, (ArrayList<Header>)mHeaders);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // invalidateHeaders makes the framework call onBuildHeaders again, reloading titles for
        // the new configuration.
        invalidateHeaders();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Any fragment name other than these four returns false, and the framework refuses to
        // launch it.
        return ProfileFragment.class.getName().equals(fragmentName) ||
                LoggerSettingsFragment.class.getName().equals(fragmentName) ||
                SmartwearDeviceListFragment.class.getName().equals(fragmentName) ||
                AboutFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // If no header list is held, one is rebuilt by copying each item from the framework's
        // adapter, so HeaderAdapter always gets a list.
        if (mHeaders == null) {
            mHeaders = new ArrayList<Header>();
            for (int i = 0; i < adapter.getCount(); i++) {
                mHeaders.add((Header)adapter.getItem(i));
            }
        }
        // The framework's adapter is always replaced, so all rows are drawn by HeaderAdapter.
        super.setListAdapter(new HeaderAdapter(this, mHeaders));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause; the invalidate call picks
        // up any logger change made while the activity was paused.
        mSettingsManager.addSettingChangedListener(this);
        invalidateHeaders();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSettingsManager.removeSettingChangedListener(this);
    }

    @Override
    public void onSettingChanged(String key, Object value) {
        // A null key would throw NullPointerException here.
        if (key.equals(LOGGER_ENABLED)) {
            invalidateHeaders();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The request code is not checked, so any successful result refreshes the profile
        // fragment.
        if (resultCode == RESULT_OK) {
            final ProfileFragment pf = (ProfileFragment)getFragmentManager().findFragmentById(
                    mProfileFragmentID);
            pf.updateUserAndRefresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onValueSelected(String value, int type, int units, boolean OK,
            boolean useDefaultStride) {
        // Nothing happens unless the dialog was confirmed. Type 0 is height, 1 is weight, and 2
        // and 3 are running and normal stride; units is a UnitSystem ordinal.
        if (OK) {
            final ProfileFragment pf = (ProfileFragment)getFragmentManager().findFragmentById(
                    mProfileFragmentID);
            switch (type) {
                case 0: // height
                    // Only SI height gets a unit suffix; for example, "180" becomes "180 "
                    // followed by the centimetre string. Any other unit system passes the value
                    // through unchanged.
                    if (units == UserProfileContract.UnitSystem.SI.ordinal()) {
                        String measurementUnit = getResources().getString(
                                R.string.lifelog_setup_profile_unit_cm);
                        value = value + " " + measurementUnit;
                    }
                    pf.updateHeight(value);
                    break;
                case 1: // weight
                    String measurementUnit;
                    // Weight always gets a suffix: pounds for imperial, kilograms for every other
                    // ordinal.
                    if (units == UserProfileContract.UnitSystem.IMPERIAL.ordinal()) {
                        measurementUnit = getResources().getString(
                                R.string.lifelog_setup_profile_unit_lbs);
                    } else {
                        measurementUnit = getResources().getString(
                                R.string.lifelog_setup_profile_unit_kg);
                    }
                    value = value + " " + measurementUnit;
                    pf.updateWeight(value);
                    break;
                case 2: // running stride length
                case 3: // stride length
                    if (units == UserProfileContract.UnitSystem.SI.ordinal()) {
                        String measurementUnit2 = getResources().getString(
                                R.string.lifelog_setup_profile_unit_cm);
                        value = value + " " + measurementUnit2;
                    }
                    // The stride type is passed on so that ProfileFragment can tell running stride
                    // from normal stride.
                    pf.updateStride(value, type, useDefaultStride);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows headers with or without a switch button. Handles changes of logger setting
     */
    private static class HeaderAdapter extends ArrayAdapter<Header> implements
            CompoundButton.OnCheckedChangeListener {
        /**
         * View type ids; getViewTypeCount returns 3 through count(), covering all three.
         */
        static final int HEADER_TYPE_CATEGORY = 0;
        static final int HEADER_TYPE_NORMAL = 1;
        static final int HEADER_TYPE_SWITCH = 2;

        private static class HeaderViewHolder {
            TextView title;
            TextView summary;
            Switch switchView;
        }

        private LayoutInflater mInflater;

        public static int count() {
            return 3;
        }

        /**
         * Returns only NORMAL or SWITCH, so isEnabled is true for every row and the CATEGORY
         * branch is never taken.
         */
        static int getHeaderType(Header header) {
            final int type;
            long id = header.id;
            if ((id == R.id.settings_header_profile) || (id == R.id.settings_header_device_list)) {
                type = HEADER_TYPE_NORMAL;
            } else if (id == R.id.settings_header_about_lifelog) {
                type = HEADER_TYPE_SWITCH;
            } else {
                type = HEADER_TYPE_NORMAL;
            }
            return type;
        }

        @Override
        public int getItemViewType(int position) {
            final Header header = getItem(position);
            return getHeaderType(header);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false; // because of categories
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != HEADER_TYPE_CATEGORY;
        }

        @Override
        public int getViewTypeCount() {
            return HeaderAdapter.count();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public HeaderAdapter(Context context, List<Header> objects) {
            super(context, 0, objects);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            Header header = getItem(position);
            int headerType = getHeaderType(header);
            View view = null;
            // The header id decides which layout is inflated and what summary is shown.
            long id = getItem(position).id;

            // A new row is built only when no recycled view is offered; otherwise its holder is
            // read back from the tag set below.
            if (convertView == null) {
                holder = new HeaderViewHolder();
                switch (headerType) {
                    case HEADER_TYPE_NORMAL:
                        view = mInflater.inflate(R.layout.settings_header_item, parent, false);
                        holder.title = (TextView)view.findViewById(android.R.id.title);
                        holder.summary = (TextView)view.findViewById(android.R.id.summary);
                        break;
                    case HEADER_TYPE_SWITCH:
                        // For the about header, this first inflation is immediately replaced by
                        // settings_header_switch_item, which holds the title, summary and switch
                        // views.
                        view = mInflater.inflate(R.layout.preference_header_switch_item, parent,
                                false);
                        if (id == R.id.settings_header_about_lifelog) {
                            view = mInflater.inflate(R.layout.settings_header_switch_item, parent,
                                    false);
                            holder.title = (TextView)view.findViewById(android.R.id.title);
                            holder.summary = (TextView)view.findViewById(android.R.id.summary);
                            holder.switchView = (Switch)view.findViewById(R.id.switch_view);
                            // The adapter itself receives every toggle of the switch.
                            holder.switchView.setOnCheckedChangeListener(this);
                        }
                        break;
                }
                // The tag stores the holder so that a recycled view can skip the findViewById
                // lookups.
                if (view != null) {
                    view.setTag(holder);
                }
            } else {
                view = convertView;
                // This relies on the list passing back a view of the same type, since the holder
                // fields used below differ by type.
                holder = (HeaderViewHolder)view.getTag();
            }

            // All view fields must be updated every time, because the view may
            // be recycled
            switch (headerType) {
                case HEADER_TYPE_NORMAL:
                    holder.title.setText(header.getTitle(getContext().getResources()));
                    // The profile row's summary is formatted with the logged-in username; every
                    // other normal row hides its summary.
                    if (id == R.id.settings_header_profile) {
                        String name = UserSharedPreferencesHelper
                                .getLoggedInUsername(getContext());
                        String summaryText = getContext().getString(
                                R.string.settings_profile_sign_out_summary, name);
                        holder.summary.setVisibility(View.VISIBLE);
                        holder.summary.setText(summaryText);
                    } else {
                        holder.summary.setVisibility(View.GONE);
                    }
                    break;
                case HEADER_TYPE_SWITCH:
                    holder.title.setText(header.getTitle(getContext().getResources()));
                    holder.summary.setVisibility(View.VISIBLE);

                    Context appCxt = getContext().getApplicationContext();
                    boolean isLoggerEnabled = SettingsManager.isLoggerEnabled(appCxt);

                    // setChecked can fire onCheckedChanged, but that listener writes only when the
                    // new state differs from the stored one, so redrawing does not write the
                    // setting again.
                    holder.switchView.setChecked(isLoggerEnabled);
                    final SettingsManager sm = SettingsManager.getInstance(appCxt);
                    final boolean isLoggerBlocked = sm.isLoggerBlocked();
                    // While the logger is blocked the switch cannot be toggled, and the summary
                    // reads "off" even if the setting is enabled.
                    holder.switchView.setEnabled(!isLoggerBlocked);

                    if (isLoggerEnabled && !isLoggerBlocked) {
                        holder.summary.setText(R.string.settings_logger_summary_on);
                    } else {
                        holder.summary.setText(R.string.settings_logger_summary_off);
                    }
                    break;
            }

            return view;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The stored value is read again so that programmatic setChecked calls matching it are
            // ignored; only a real user change reaches setLoggerEnabled.
            boolean isLoggerEnabled = SettingsManager.isLoggerEnabled(getContext()
                    .getApplicationContext());
            // If a user is changing the value
            if (isChecked != isLoggerEnabled) {
                SettingsManager.getInstance(getContext().getApplicationContext())
                        .setLoggerEnabled(isChecked, true);
            }
        }
    }
}

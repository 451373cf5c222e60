/*
 * Shows the help screen as a list of headers loaded from an XML resource, each of which opens a
 * HelpFragment, the only fragment this activity accepts. The header list is kept in mHeaders,
 * saved into the instance state bundle and restored in onCreate. A private HeaderAdapter draws
 * each header as one title row. A HelpFragment registers itself while resumed, so a second tap on
 * the header already selected makes the shown fragment scroll to that section's title instead of
 * only reopening it.
 */
package com.velnenor.lifelog.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.Screen;

import java.util.ArrayList;
import java.util.List;

public final class HelpActivity extends PreferenceActivity {

    private static final String HEADERS_TAG = "headers_tag";

    /**
     * Headers behind the list; onBuildHeaders replaces this with the framework's list, and it is
     * saved and restored across recreation under HEADERS_TAG.
     */
    private List<Header> mHeaders = new ArrayList<Header>();

    /**
     * Fragment that is currently resumed, set through regist and cleared through unregist; it is
     * null while no help fragment is in front.
     */
    private HelpFragment mFragment;

    private ListAdapter mListAdapter;

    /**
     * Position of the last tapped header, starting at 0; the next tap is compared with it to
     * detect a repeated tap.
     */
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Restored headers are appended to the fresh list; a null bundle or a missing entry leaves
        // the list empty.
        if (savedInstanceState != null) {
            ArrayList<Header> headers = savedInstanceState.getParcelableArrayList(HEADERS_TAG);
            if (headers != null) {
                mHeaders.addAll(headers);
            }
        }
    }

    @Override
    public void onBuildHeaders(List<Header> headers) {
        loadHeadersFromResource(R.xml.help_preference_header, headers);
        // Holds the same list the framework fills, so later saves and the custom adapter see the
        // loaded headers.
        mHeaders = headers;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The held list is passed as an ArrayList because the bundle stores only that list type.
        outState.putParcelableArrayList(HEADERS_TAG, (ArrayList)mHeaders);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the headers so the list is redrawn for the new configuration.
        invalidateHeaders();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // A header may load only HelpFragment; any other fragment class name is refused.
        return HelpFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // When no header list is held, one is rebuilt from the items of the framework's adapter;
        // in either case the framework's adapter is replaced by a HeaderAdapter over the held
        // list.
        if (mHeaders == null) {
            mHeaders = new ArrayList<Header>();
            for (int i = 0; i < adapter.getCount(); i++) {
                mHeaders.add((Header)adapter.getItem(i));
            }
        }

        mListAdapter = new HeaderAdapter(this, mHeaders);
        super.setListAdapter(mListAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsFactory.getManager(getApplicationContext(), AnalyticsAccountType.CLIENT)
                .startTrackingScreen(Screen.HELP_VIEW);
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateHeaders();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void regist(HelpFragment fragment) {
        mFragment = fragment;
    }

    public void unregist() {
        mFragment = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {

        Header header = (Header)mListAdapter.getItem(position);
        // Only a second tap on the same header while a fragment is resumed causes a scroll. For
        // example, tapping the map header twice maps help_title_map to title_map and scrolls
        // there, while a tap on a different header only records its position and lets the
        // framework switch fragments. An unknown title falls back to the lifelog section.
        if (mFragment != null && mPosition == position) {
            int resId = header.titleRes;
            int viewId;
            if (resId == R.string.help_title_lifelog) {
                viewId = R.id.title_lifelog;
            } else if (resId == R.string.help_title_journey_view) {
                viewId = R.id.title_journey_view;
            } else if (resId == R.string.help_title_dashboard) {
                viewId = R.id.title_dashboad;
            } else if (resId == R.string.help_title_map) {
                viewId = R.id.title_map;
            } else if (resId == R.string.help_title_activity_graph) {
                viewId = R.id.title_activity;
            } else if (resId == R.string.help_title_life_bookmark) {
                viewId = R.id.title_life_bookmark;
            } else {
                viewId = R.id.title_lifelog;
            }
            mFragment.scrollTo(viewId);
        }

        mPosition = position;
        super.onListItemClick(parent, view, position, id);
    }

    /**
     * Draws each header as a single title row inflated from help_header_item and reuses rows
     * through a view holder.
     */
    private static class HeaderAdapter extends ArrayAdapter<Header> {

        static final int HEADER_TYPE_CATEGORY = 0;

        static final int HEADER_TYPE_NORMAL = 1;

        private LayoutInflater mInflater;

        static public int count() {
            return 2;
        }

        /**
         * Every header reports the normal type, so isEnabled returns true for each row.
         */
        static int getHeaderType(Header header) {
            // All items will have titles in this list
            return HEADER_TYPE_NORMAL;
        }

        @Override
        public int getItemViewType(int position) {
            Header header = getItem(position);
            return getHeaderType(header);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != HEADER_TYPE_CATEGORY;
        }

        @Override
        public int getViewTypeCount() {
            return count();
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
            View view = null;

            // A new row is inflated and its title view is cached in the tag; a recycled row reuses
            // the cached holder.
            if (convertView == null) {
                holder = new HeaderViewHolder();
                view = mInflater.inflate(R.layout.help_header_item, parent, false);
                holder.title = (TextView)view.findViewById(android.R.id.title);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (HeaderViewHolder)view.getTag();
            }

            // All layouts have titles
            holder.title.setText(header.getTitle(getContext().getResources()));

            return view;
        }

        private static class HeaderViewHolder {
            TextView title;
        }
    }
}

/*
 * Builds the rows of the first-launch permission list from the permissions not yet granted,
 * mapping each location or storage permission to its group's title, reason and icon. Data is
 * gathered once in the constructor, so the rows don't change for the life of the adapter. Rows are
 * inflated or recycled through a view holder and are all disabled, making the list informational
 * only.
 */
package com.velnenor.lifelog.ui;

import android.Manifest;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.model.PermissionData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Adapter used for showing the permission groups in UI.
 *
 */
public class PermissionsAdapter extends BaseAdapter {
    /**
     * A set, so the two location permissions (or the two storage permissions) yield one row when
     * PermissionData instances with the same contents compare equal; rows follow the set's
     * iteration order, not the order in which they were added.
     */
    private final Set<PermissionData> mData = new HashSet<>();

    private final LayoutInflater mLayoutInflater;

    public PermissionsAdapter(Context context) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        populateData(context);
    }

    private void populateData(Context context) {
        // Permissions of any other kind match no case in the switch below and add no row.
        String[] runtimePermissions = RuntimePermissionsUtils.getAllUngrantedPermissions(context);

        for (String permission : runtimePermissions) {
            switch (permission) {
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    mData.add(new PermissionData(
                            R.string.runtime_permission_screen_group_location,
                            R.string.runtime_permission_screen_group_location_reason,
                            R.drawable.ic_location
                    ));
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    mData.add(new PermissionData(
                            R.string.runtime_permission_screen_group_storage,
                            R.string.runtime_permission_screen_group_storage_reason,
                            R.drawable.ic_sdcard
                    ));
            }
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public PermissionData getItem(int pos) {
        // Copies the set into a new list on every call, so positions follow the HashSet iteration
        // order; this stays stable because the set is not modified after the constructor. With one
        // location and one storage entry, positions 0 and 1 map to whichever entry the set yields
        // first.
        return new ArrayList<>(mData).get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position serves as the id, which is consistent only because the data never changes
        // after construction.
        return pos;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so rows don't respond to taps.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // Inflates only when no recycled view is supplied; a recycled view already carries its
        // holder in the tag set just below.
        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.permission_list_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        PermissionData data = getItem(position);

        holder.mIcon.setImageResource(data.getIcon());
        holder.mTitle.setText(data.getTitle());
        holder.mReason.setText(data.getReason());
        return view;
    }

    /**
     * Caches the three child views so binding a recycled row avoids repeated findViewById lookups.
     */
    private static class ViewHolder {
        private final ImageView mIcon;
        private final TextView mTitle;
        private final TextView mReason;

        public ViewHolder(View view) {
            mIcon = (ImageView) view.findViewById(R.id.permission_image);
            mTitle = (TextView) view.findViewById(R.id.permission_title);
            mReason = (TextView) view.findViewById(R.id.permission_reason);
        }
    }
}

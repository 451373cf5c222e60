/*
 * Stand-in for Google Tag Manager's com.google.android.gms.tagmanager.TagManager. There is no Tag
 * Manager server here, so a container is always its default: the JSON object in the raw resource
 * the caller names (keys and values of the container). The data layer keeps what it is pushed.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TagManager {

    private static final String TAG = "TagManager";

    /** Status code of a container that could not be loaded. */
    private static final int STATUS_NO_CONTAINER = 8;

    private static TagManager sInstance;

    private final Context mContext;

    private final DataLayer mDataLayer = new DataLayer();

    private boolean mVerboseLogging;

    private TagManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager(context);
        }
        return sInstance;
    }

    public DataLayer getDataLayer() {
        return mDataLayer;
    }

    public void setVerboseLoggingEnabled(boolean enableVerboseLogging) {
        mVerboseLogging = enableVerboseLogging;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId,
            int defaultContainerResourceId) {
        HolderImpl holder = new HolderImpl(containerId, defaultContainerResourceId);
        // The container is loaded before this returns, so the result is already complete, whereas
        // Tag Manager loads in the background and prefers a saved or network container over the
        // default.
        holder.load();
        return PendingResult.<ContainerHolder>of(holder);
    }

    private Map<String, Object> readContainer(int resourceId) throws IOException, JSONException {
        InputStream in;
        try {
            in = mContext.getResources().openRawResource(resourceId);
        } catch (Resources.NotFoundException e) {
            throw new IOException("no container resource " + resourceId, e);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // Only a JSON default container can be read here.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        Map<String, Object> values = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, json.get(key));
        }
        return values;
    }

    private class HolderImpl implements ContainerHolder {
        private final String mContainerId;
        private final int mResourceId;
        private Container mContainer;
        private Status mStatus;
        private ContainerAvailableListener mListener;
        private int mVersion;

        HolderImpl(String containerId, int resourceId) {
            mContainerId = containerId;
            mResourceId = resourceId;
        }

        synchronized void load() {
            try {
                mContainer = new Container(mContainerId, readContainer(mResourceId),
                        System.currentTimeMillis());
                mStatus = Status.RESULT_SUCCESS;
                mVersion++;
            } catch (IOException | JSONException e) {
                if (mVerboseLogging) {
                    Log.w(TAG, "container " + mContainerId + " not loaded: " + e.getMessage());
                }
                mContainer = new Container(mContainerId, new HashMap<String, Object>(), 0);
                mStatus = new Status(STATUS_NO_CONTAINER, e.getMessage());
            }
        }

        @Override
        public synchronized Status getStatus() {
            return mStatus;
        }

        @Override
        public synchronized Container getContainer() {
            return mContainer;
        }

        @Override
        public void refresh() {
            load();
            ContainerAvailableListener listener;
            synchronized (this) {
                listener = mStatus.isSuccess() ? mListener : null;
            }
            if (listener != null) {
                // The version is the count of successful loads, not a published container version
                // as Tag Manager reports.
                listener.onContainerAvailable(this, String.valueOf(mVersion));
            }
        }

        @Override
        public synchronized void setContainerAvailableListener(
                ContainerAvailableListener listener) {
            mListener = listener;
        }
    }
}

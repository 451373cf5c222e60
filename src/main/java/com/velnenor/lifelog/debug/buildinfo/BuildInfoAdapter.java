/*
 * Shows a fixed list of build and signing facts as one-line text rows in a list. The constructor
 * fills the string list at once with build properties, the two signature values with their sign
 * types and the release type. It then starts a background task that loads the user id and appends
 * it as the last row on the main thread. Each row is a plain "label : value" string, and getView
 * renders it into a reused or new TextView.
 */
package com.velnenor.lifelog.debug.buildinfo;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnenor.lifelog.activityengine.authentication.AuthenticationStore;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.debug.LifelogBuildProperty;
import com.velnenor.lifelog.logger.build.SignatureInfo;

import java.util.ArrayList;

public class BuildInfoAdapter extends BaseAdapter {

    private final Context mContext;

    /**
     * Rows in display order: eleven entries after construction, and twelve once the user id task
     * finishes.
     */
    private final ArrayList<String> mData = new ArrayList<>();

    /**
     * Constructor
     * @param context the Context
     */
    public BuildInfoAdapter(final Context context) {
        super();
        mContext = context;
        mData.add(LifelogBuildProperty.DEBUG.toString()+" : "+LifelogBuildProperty
                .valueOf(LifelogBuildProperty.DEBUG));
        mData.add(LifelogBuildProperty.BUILD_TYPE.toString()+" : "+LifelogBuildProperty
                .valueOf(LifelogBuildProperty.BUILD_TYPE));
        mData.add(LifelogBuildProperty.FLAVOR.toString()+" : "+LifelogBuildProperty.valueOf
                (LifelogBuildProperty.FLAVOR));
        mData.add(LifelogBuildProperty.PACKAGE_NAME.toString()+" : "+LifelogBuildProperty
                .valueOf(LifelogBuildProperty.PACKAGE_NAME));
        mData.add(LifelogBuildProperty.FLAVOR_VERSION.toString()+" : "+LifelogBuildProperty
                .valueOf(LifelogBuildProperty.FLAVOR_VERSION));
        mData.add(LifelogBuildProperty.VERSION_CODE.toString()+" : "+LifelogBuildProperty
                .valueOf(LifelogBuildProperty.VERSION_CODE));
        mData.add(LifelogBuildProperty.VERSION_NAME.toString()+" : "+LifelogBuildProperty
                .valueOf(LifelogBuildProperty.VERSION_NAME));
        mData.add(LifelogBuildProperty.SCM_VERSION.toString()+ ": "
                + LifelogBuildProperty.valueOf(LifelogBuildProperty.SCM_VERSION));
        // The signature value is read once and used both for display and to look up its sign type.
        final int lifelogSignature = SignatureInfo.getLifelogSignature(mContext);
        mData.add("Lifelog signature : "+lifelogSignature+" sign type : "
                +SignatureInfo.getLifelogSignatureType(lifelogSignature));
        final int npamSignature = SignatureInfo.getNpamSignature(mContext);
        mData.add("Config.RELEASE_TYPE : "+ Config.RELEASE_TYPE);
        mData.add("Npam signature : "+npamSignature+" sign type : "
                +SignatureInfo.getNpamSignatureType(npamSignature));

        // The user id is loaded off the main thread, while onPostExecute runs on the main thread,
        // so adding to mData there and calling notifyDataSetChanged keeps the list and its
        // reported count in step; until it completes, getCount returns eleven.
        new AsyncTask<Context, Void, String>() {

            @Override
            protected String doInBackground(final Context... params) {
                return AuthenticationStore.loadUserId(params[0]);
            }

            @Override
            protected void onPostExecute(final String result) {
                mData.add("User id : " + result);
                notifyDataSetChanged();
            }
        }.execute(context);

    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(final int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(final int i) {
        // Positions double as ids, which holds because rows are only appended, never removed or
        // reordered.
        return i;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        // Recycled views are cast to TextView, which holds because this adapter only ever creates
        // TextViews.
        if (view == null) {
            view = new TextView(mContext);
        }
        ((TextView) view).setText(getItem(position).toString());
        return view;
    }

}

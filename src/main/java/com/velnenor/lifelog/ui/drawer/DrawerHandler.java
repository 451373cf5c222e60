/*
 * Wires a DrawerLayout to the toolbar, to a DrawerToggle that shows a DrawerBurgerIndicator, and
 * to a DrawerLoader whose results fill the drawer's header, item list and indicator badge. The
 * constructor sets up the toolbar and starts the loader. setup() then attaches the toggle and
 * indicator, and release() destroys the loader and detaches the toggle listener. Each finished
 * load rebuilds the header views and replaces the list adapter, and clicking an item closes the
 * drawer through closeDrawer().
 */
package com.velnenor.lifelog.ui.drawer;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.drawer.DrawerHeader;
import com.velnenor.lifelog.model.drawer.DrawerItem;
import com.velnenor.lifelog.utils.PicassoUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Controls the state of a drawer.
 */
public class DrawerHandler {
    /**
     * This is the loader's id within the host activity's support LoaderManager, and release()
     * destroys the same id.
     */
    private static final int LOADER_ID = 1;

    private final Context mAppContext;
    private final DrawerLayout mDrawerLayout;
    private final DrawerBadgeIndicator mDrawerIndicator;
    private final DrawerToggle mDrawerToggle;
    private final LoaderManager mLoaderManager;

    /**
     * Initializes a new instance.
     * @param host The host activity.
     * @param drawerLayout The drawer layout.
     * @param toolbar The toolbar.
     */
    public DrawerHandler(AppCompatActivity host, DrawerLayout drawerLayout, Toolbar toolbar) {
        mDrawerLayout = drawerLayout;
        // The application context goes to the loader and to Picasso, while the layout's own
        // context supplies the theme attributes for the indicator.
        mAppContext = mDrawerLayout.getContext().getApplicationContext();
        mDrawerIndicator = new DrawerBurgerIndicator(mDrawerLayout.getContext());
        mDrawerToggle = new DrawerToggle(host, drawerLayout);
        mLoaderManager = host.getSupportLoaderManager();

        configToolbar(toolbar);
        // initLoader reuses an existing loader with this id if one exists, and the callbacks below
        // run for every delivered result, including a cached one delivered again on restart.
        mLoaderManager.initLoader(LOADER_ID, null, new LoaderManager.LoaderCallbacks<DrawerLoader.Data>() {
            @Override
            public Loader<DrawerLoader.Data> onCreateLoader(int id, Bundle args) {
                return new DrawerLoader(mAppContext);
            }

            @Override
            public void onLoadFinished(Loader<DrawerLoader.Data> loader, DrawerLoader.Data data) {
                // Each result redraws the whole header, replaces the list adapter and sets the
                // indicator's badge.
                configDrawerHeader(mAppContext, data.getHeader());
                configDrawerContent(data.getContent());
                mDrawerIndicator.setBadgeEnabled(data.hasBadge());
            }

            @Override
            public void onLoaderReset(Loader<DrawerLoader.Data> loader) {
                // Nothing to do
            }
        });
    }

    /**
     * Initializes the drawer.
     */
    public void setup() {
        // The toggle's own indicator is turned off so that the burger indicator set as home-as-up
        // is the one shown. syncState then matches it to the drawer's current state.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setHomeAsUpIndicator(mDrawerIndicator);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    /**
     * Releases the drawer.
     */
    public void release() {
        mLoaderManager.destroyLoader(LOADER_ID);
        mDrawerLayout.removeDrawerListener(mDrawerToggle);
    }

    private void configToolbar(Toolbar toolbar) {
        if (toolbar != null) {
            // On API level 19 only, the toolbar is drawn with a software layer.
            if (Build.VERSION.SDK_INT == 19) {
                toolbar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // The navigation button only ever opens the start drawer.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }
    }

    private void configDrawerHeader(Context appContext, DrawerHeader drawerHeader) {
        int profileIconRes = drawerHeader.getProfileResId(appContext);
        ImageView userImage = (ImageView) mDrawerLayout.findViewById(R.id.drawer_header_icon);
        // A resource id of zero or below means there is no profile image, and the image view is
        // hidden.
        if (profileIconRes > 0) {
            Picasso.with(mAppContext).load(profileIconRes)
                    .transform(PicassoUtils.getCircleTransformation())
                    .noFade()
                    .into(userImage);
            userImage.setVisibility(View.VISIBLE);
        } else {
            userImage.setVisibility(View.GONE);
        }

        TextView captionTextView = (TextView)mDrawerLayout.findViewById(R.id.drawer_header_content_title);
        String contentTitle = drawerHeader.getContentTitle(appContext);
        // A null title hides the title view, while an empty string still shows it.
        if (contentTitle != null) {
            captionTextView.setText(contentTitle);
            captionTextView.setVisibility(View.VISIBLE);
        } else {
            captionTextView.setVisibility(View.GONE);
        }

        String contentBodyText = drawerHeader.getContentBodyText(appContext);
        TextView bodyTextView = (TextView)mDrawerLayout.findViewById(R.id.drawer_header_content_bodytext);
        if (contentBodyText != null) {
            bodyTextView.setText(contentBodyText);
            bodyTextView.setVisibility(View.VISIBLE);
        } else {
            bodyTextView.setVisibility(View.GONE);
        }

        int contentBodyIconRes = drawerHeader.getContentBodyIconId(appContext);
        // The body icon is set only when its id is positive; otherwise the view keeps whatever
        // compound drawable it already has.
        if (contentBodyIconRes > 0) {
            bodyTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(contentBodyIconRes, 0, 0, 0);
        }

        final DrawerHeader.Action contentAction = drawerHeader.getContentAction();
        // Without an action, the header content's click state is left unchanged.
        if (contentAction != null) {
            ViewGroup content = (ViewGroup) mDrawerLayout.findViewById(R.id.drawer_header_content);
            content.setClickable(true);
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The action runs only when the clicked view's context is itself an Activity.
                    // Any other context yields null, and the click is ignored.
                    Activity activity = getActivityFromView(view);
                    if (activity != null) {
                        contentAction.run(activity);
                    }
                }
            });
        }
    }

    private void configDrawerContent(List<DrawerItem> content) {
        RecyclerView recyclerView =
                (RecyclerView) mDrawerLayout.findViewById(R.id.drawer_content);
        // If the layout has no list view, the loaded items are not shown.
        if (recyclerView != null) {
            DrawerAdapter drawerAdapter = new DrawerAdapter(content, new DrawerAdapter.ItemClickCallback() {
                @Override
                public void onItemClicked() {
                    closeDrawer();
                }
            });

            // The second argument is true because the adapter always enables stable ids, so
            // existing rows are removed and recycled instead of being kept for the new adapter.
            recyclerView.swapAdapter(drawerAdapter, drawerAdapter.hasStableIds());
            recyclerView.setHasFixedSize(true);
            // With no item animator, adapter changes appear without animation.
            recyclerView.setItemAnimator(null);
            recyclerView.setLayoutManager(new LinearLayoutManager(mDrawerLayout.getContext()));
        }
    }

    /**
     * Checks if the drawer is currently open.
     * @return True if it is, otherwise false.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Closes the drawer.
     */
    public void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Returns null when the view's context is not an Activity instance.
     */
    private static Activity getActivityFromView(View view) {
        final Context context = view.getContext();
        return context instanceof Activity ? (Activity) context : null;
    }
}

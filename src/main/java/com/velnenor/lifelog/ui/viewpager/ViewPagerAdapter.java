/*
 * Supplies one page per creator and keeps the fragment of each page that is currently
 * instantiated, keyed by position. instantiateItem records the fragment, whether it is new or
 * restored by the fragment manager, and destroyItem drops it. This lets getFragment and
 * getCachedFragments reach live pages.
 */
package com.velnenor.lifelog.ui.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter with one page per {@link FragmentCreator}. It keeps the fragments the pager holds,
 * so that callers can reach the page at a position.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Creates the fragment of one page.
     */
    public interface FragmentCreator {
        Fragment create();
    }

    /**
     * Stored as given, not copied. The page count and each page's fragment come from this list.
     */
    private final List<FragmentCreator> mCreators;

    private final SparseArray<Fragment> mFragments = new SparseArray<>();

    public ViewPagerAdapter(FragmentManager fragmentManager, List<FragmentCreator> creators) {
        super(fragmentManager);
        mCreators = creators;
    }

    @Override
    public Fragment getItem(int position) {
        // The FragmentPagerAdapter calls this only when no fragment for the page is found under
        // its tag.
        return mCreators.get(position).create();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pager may hand back a fragment it restored instead of one from getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before the base class detaches the fragment, so it is no longer reachable as
        // cached.
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return mCreators.size();
    }

    /**
     * Returns the fragment of the page at this position, or null while the pager holds none.
     */
    public Fragment getFragment(int position) {
        // Null for pages that have not been instantiated or have been destroyed.
        return mFragments.get(position);
    }

    /**
     * Returns the fragments the pager holds now.
     */
    public List<Fragment> getCachedFragments() {
        // A new list each call, in ascending position order, because SparseArray keeps its keys
        // sorted.
        List<Fragment> fragments = new ArrayList<>(mFragments.size());
        for (int i = 0; i < mFragments.size(); i++) {
            fragments.add(mFragments.valueAt(i));
        }
        return fragments;
    }
}

package com.velnenor.flix.components.modifiers;

import com.velnenor.flix.components.Component;

/**
 * Caches a set of filters that can be re-used.
 *
 * @param <T> The filter used.
 */
public abstract class FilterListModifier<T> extends MultiComponentModifier {
    /**
     * Object[] because generic arrays cannot be created; getFilter casts entries back to T.
     */
    protected Object[] mFilters;
    protected boolean mRecursive;

    /**
     * Use this default size for the list.
     */
    public FilterListModifier() {
        this(256);
    }

    /**
     * @param nbrFilterSteps The number of filter steps when going from 0 to 1.
     */
    public FilterListModifier(int nbrFilterSteps) {
        // nbrFilterSteps must be at least 1. With 0, getFilter clamps the index to 0 and the array
        // access throws.
        mFilters = new Object[nbrFilterSteps];
    }

    /**
     * Make this filter recursive, i.e. it will apply its filter to all the children
     * of the components it is added to.
     *
     * @return This
     */
    public FilterListModifier<T> setRecursive() {
        return setRecursive(true);
    }

    /**
     * Set whether or not this modifier should be recursive, i.e. if its
     * filter will be applied to all the children of the components it is added to.
     *
     * @param recursive true/false
     * @return This
     */
    public FilterListModifier<T> setRecursive(boolean recursive) {
        mRecursive = recursive;
        return this;
    }

    /**
     * Creates all filters so they will be preloaded.
     */
    public void createAllFilters() {
        for (int i = 0; i < mFilters.length; ++i) {
            // Uses percentage i/length. For example, with 256 steps, i = 128 gives 0.5, which maps
            // to index round(127.5) = 128.
            getFilter(i/((float) mFilters.length));
        }
    }

    /**
     * Clears all filters from the list.
     */
    public void clearAllFilters() {
        for (int i = 0; i < mFilters.length; ++i) {
            mFilters[i] = null;
        }
    }

    /**
     * Gets the filter for the specified percentage, creating it if it isn't cached yet.
     * The resulting filter is also set in the modifier's internal array of filters.
     *
     * @param percentage The percentage used for the interpolation.
     * @return The interpolated filter.
     */
    public T getFilter(float percentage) {
        int maxIndex = mFilters.length-1;
        int index = Math.round(maxIndex*percentage);
        if (index < 0) {
            index = 0;
        } else if (index > maxIndex) {
            index = maxIndex;
        }
        if (mFilters[index] == null) {
            // A slot is created with the percentage of the first request that maps to it, and
            // later nearby percentages reuse that filter.
            mFilters[index] = createFilter(percentage);
        }

        @SuppressWarnings("unchecked")
        T result = (T) mFilters[index];
        return result;
    }

    /**
     * Nothing is applied on add; apply() must be called explicitly.
     */
    @Override
    protected void onAddedTo(Component component) {
    }

    @Override
    protected void onRemovedFrom(Component component) {
        // Clears any color filter on the paint, when there is one.
        if (component.getPaint() != null) {
            component.getPaint().setColorFilter(null);
        }
    }

    /**
     * This will use 0% for the blend ({@link #apply(float)}).
     */
    @Override
    public void apply() {
        apply(0f);
    }

    /**
     * This will apply the filter for the specified percentage to the components.
     *
     * @param percentage The percentage used for the interpolation.
     */
    @Override
    public void apply(float percentage) {
        T filter = getFilter(percentage);
        int n = getNbrComponents();
        for (int i = 0; i < n; ++i) {
            Component component = getComponent(i);
            if (component == null) {
                continue;
            }

            if (mRecursive) {
                applyRecursive(component, filter);
            } else {
                if (component.getPaint() != null) {
                    applyTo(component, filter);
                }
            }
        }
    }

    /**
     * Applies a specified filter to a particular component only.
     */
    public void applyTo(Component component, T filter) {
        // Null components and components without a paint are skipped silently.
        if (component == null || component.getPaint() == null) {
            return;
        }
        applyFilter(filter, component);
    }

    /**
     * Applies a specified filter recursively to all the children of the specified component.
     */
    public void applyRecursive(Component component, T filter) {
        applyTo(component, filter);
        int n = component.getNbrChildren();
        for (int i = 0; i < n; ++i) {
            applyRecursive(component.getChild(i), filter);
        }
    }

    /**
     * Creates the filter.
     *
     * @param percentage The percentage used for the interpolation.
     * @return The created filter.
     */
    protected abstract T createFilter(float percentage);

    /**
     * Apply the filter to the specified component.
     *
     * @param filter The filter to apply.
     * @param component The component to apply the filter to.
     */
    protected abstract void applyFilter(T filter, Component component);
}

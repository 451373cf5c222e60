package com.velnenor.lifelog.ui.recyclerview.base;

import java.util.Objects;

/**
 * A base implementation of {@link AdapterItem AdapterItem}.
 *
 * @param <T> the model class for this {@link AdapterItem AdapterItem}
 */
public abstract class BaseAdapterItem<T> implements AdapterItem<T> {
    private final T mModel;

    /**
     * Create a new instance of {@link BaseAdapterItem BaseAdapterItem}.
     *
     * @param model the model class for this {@link AdapterItem AdapterItem}
     */
    public BaseAdapterItem(T model) {
        mModel = model;
    }

    @Override
    public final T getModel() {
        return mModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Classes are compared exactly, so items of different subclasses are never equal, even
        // when their models are equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BaseAdapterItem<?> item = (BaseAdapterItem<?>) o;
        return Objects.equals(mModel, item.mModel);
    }

    @Override
    public int hashCode() {
        // Hashes only the model, which matches equals, and needs a non-null model.
        return mModel.hashCode();
    }
}

/*
 * Static helpers for views: learning a view's size once it has been laid out, setting a layout
 * height, and removing a view from its parent. waitForMeasure answers at once when the view
 * already has a size; otherwise it answers through a one-shot pre-draw listener.
 */
package com.velnenor.lifelog.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

/**
 * Small helpers for views.
 */
public class ViewUtils {

    /**
     * Told the size of a view once it has been laid out.
     */
    public interface OnMeasuredCallback {
        void onMeasured(View view, int width, int height);
    }

    /**
     * Calls the callback with the view's size: at once when the view has been laid out already,
     * otherwise after its first layout.
     */
    public static void waitForMeasure(final View view, final OnMeasuredCallback callback) {
        // A view with either side at zero counts as not laid out, so the callback then waits for
        // the next pre-draw.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            callback.onMeasured(view, view.getWidth(), view.getHeight());
            return;
        }
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first, so the callback runs only once even if it causes another draw.
                // Returning true lets the frame go ahead.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                callback.onMeasured(view, view.getWidth(), view.getHeight());
                return true;
            }
        });
    }

    /**
     * Sets the view's layout height in pixels and asks for a new layout.
     */
    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without layout params, such as one never added to a parent, is left unchanged.
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /**
     * Lets a field drop its view: returns null, to be assigned to the field.
     */
    public static <T> T clearField(T field) {
        // The argument is ignored and the result is always null.
        return null;
    }

    /**
     * Removes the view from its parent, if it has one.
     */
    public static void detachFromParent(View view) {
        ViewParent parent = view.getParent();
        // A view with no parent, or with a parent that is not a ViewGroup, is left where it is.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}

/*
 * Holds one hint's title, description and highlight position in final fields, plus a creator that
 * builds the highlight view on demand.
 */
package com.velnenor.lifelog.ui.feature.hint.base;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

public class FeatureHint {

    private final String mTitle;

    private final String mDescription;

    private final PointF mHighlightPosition;

    private final HighlightViewCreator mCreator;

    public FeatureHint(String title, String description, PointF point, HighlightViewCreator creator) {
        mTitle = title;
        mDescription = description;
        mHighlightPosition = point;
        mCreator = creator;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public PointF getHighlightPosition() {
        return mHighlightPosition;
    }

    /**
     * Delegates to the creator on every call, with no caching, so each layout asks for its own
     * view.
     */
    public View getHighlightView(Context context) {
        return mCreator.create(context);
    }

    public interface HighlightViewCreator {

        View create(Context context);
    }

}

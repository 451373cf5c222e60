package com.velnenor.lifelog.journeyview;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ActivityEventDispatcher;
import com.velnenor.flix.util.U;
import com.velnenor.lifelog.ui.TimelineActivity;

/**
 * Main starting point for the Journey View, which is a View implementation. To use the journey view
 * in an application, add it in a view hierarchy and access its content using
 * {@link JourneyView#getJourneyMain() getJourneyMain()}.
 */
public class JourneyView extends FlixView {
    private JourneyMain mJourneyMain;

    public JourneyView(Context context) {
        super(context);
        setup();
    }

    public JourneyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public JourneyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Shared by all three constructors. U.setup runs before JourneyMain is built.
     */
    private void setup() {
        Context context = getContext().getApplicationContext();

        U.setup(context);

        setupAccessibility();

        Scene scene = getScene();
        ViewGroup rootView = (ViewGroup) scene.getView();
        // The root view is not focusable and blocks its descendants, so focus never moves into the
        // scene's view tree.
        rootView.setFocusable(false);
        rootView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Requires the view to sit inside a TimelineActivity, otherwise the cast throws
        // ClassCastException. If the context chain holds no Activity, null is passed on.
        TimelineActivity activity = (TimelineActivity) getActivity();
        ActivityEventDispatcher activityEventDispatcher = new ActivityEventDispatcher(scene,
                activity).register(true);

        mJourneyMain = new JourneyMain(scene, activity, activityEventDispatcher);
        scene.addChild(mJourneyMain);
    }

    /**
     * Returns the {@link JourneyMain} component of this view.
     *
     * @return the {@link JourneyMain} of this view.
     */
    public JourneyMain getJourneyMain() {
        return mJourneyMain;
    }

    /**
     * Unwraps ContextWrapper layers (for example a theme wrapper) until an Activity is found.
     * Returns null if none is found.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) { return (Activity) context; }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}

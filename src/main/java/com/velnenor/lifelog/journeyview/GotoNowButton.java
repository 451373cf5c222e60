/*
 * Shows a "go to now" arrow image with a circular ripple button on top of it, and fades the whole
 * component in or out. The inner button's enabled flag is the only record of whether the component
 * is shown, so each show or hide method acts only when that flag changes. show and hide animate
 * the alpha through a linear dynamics task. setToShown and setToHidden jump straight to the end
 * value instead.
 */
package com.velnenor.lifelog.journeyview;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.RippleCircularButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.LinearDynamics;
import com.velnenor.lifelog.R;

/**
 * Go to now button.
 */
public class GotoNowButton extends Component {

    /**
     * Alpha end values for the visibility dynamics; the dynamics value is passed straight to
     * setAlpha.
     */
    private static final float INVISIBLE = 0.0f;
    private static final float VISIBLE = 1.0f;

    /** Fade speed in ratio/s */
    private static final float FADE_SPEED = 4.0f;

    private final RippleCircularButton mGotoNowButton;
    private final DynamicsTask<LinearDynamics> mVisibilityTask;

    /**
     * The listener currently attached to the inner button, kept so the next setButtonListener call
     * can detach it.
     */
    private ButtonListener mButtonListener;

    /**
     * Constructor.
     *
     * @param scene The scene.
     */
    public GotoNowButton(Scene scene) {
        super(scene);

        Image gotoNowImage = new Image(scene, R.drawable.journey_go_to_now_arrow_flat);
        addChild(gotoNowImage);

        mGotoNowButton = new RippleCircularButton(scene);
        gotoNowImage.addChild(mGotoNowButton);
        mGotoNowButton.setConsumeTouchEvents(false);

        // Each update writes the dynamics value into this component's alpha; at 4 ratio/s a full
        // fade from 0 to 1 takes about 0.25 s.
        mVisibilityTask = new DynamicsTask<LinearDynamics>(new LinearDynamics(FADE_SPEED)) {
            @Override
            public void onUpdate(LinearDynamics dynamics, float value, float deltaTime) {
                setAlpha(value);
            }
        };
    }

    public void show() {
        // Calling show while already enabled does nothing, so the task is not added to the scene a
        // second time.
        if (!mGotoNowButton.isEnabled()) {
            mGotoNowButton.setEnabled(true);
            mVisibilityTask.getDynamics().setTarget(VISIBLE);
            getScene().addTask(mVisibilityTask);
        }
    }

    public void hide() {
        if (mGotoNowButton.isEnabled()) {
            mGotoNowButton.setEnabled(false);
            mVisibilityTask.getDynamics().setTarget(INVISIBLE);
            getScene().addTask(mVisibilityTask);
        }
    }

    public void setToShown() {
        if (!mGotoNowButton.isEnabled()) {
            mGotoNowButton.setEnabled(true);
            // Value and target are set to the same number so there is nothing left to animate;
            // update() is called directly rather than queueing the task on the scene.
            mVisibilityTask.getDynamics().setValue(VISIBLE);
            mVisibilityTask.getDynamics().setTarget(VISIBLE);
            mVisibilityTask.update();
        }
    }

    public void setToHidden() {
        if (mGotoNowButton.isEnabled()) {
            mGotoNowButton.setEnabled(false);
            mVisibilityTask.getDynamics().setValue(INVISIBLE);
            mVisibilityTask.getDynamics().setTarget(INVISIBLE);
            mVisibilityTask.update();
        }
    }

    public void setButtonListener(ButtonListener buttonListener) {
        // The previous listener, null on the first call, is removed first; passing null just
        // detaches it.
        mGotoNowButton.removeButtonListener(mButtonListener);
        if (buttonListener != null) {
            mGotoNowButton.addButtonListener(buttonListener);
        }
        mButtonListener = buttonListener;
    }
}

package com.velnenor.flix.components;

import com.velnenor.flix.components.modifiers.ResizeModifier;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.LinearDynamics;
import com.velnenor.flix.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Component performing the ripple animation when the container is pressed with a finger
 * or other touch event source.
 */
public class RippleEffect extends Component {

    /**
     * Default factor by which the ripple circle grows relative to the larger side of the component.
     */
    public static final float DEFAULT_CIRCLE_EXPANSION = (float) Math.sqrt(2.0);

    /**
     * The ripple background color, filling the card/button with an easy-to-see color.
     */
    protected Rectangle mFadingBackground;

    /**
     * The growing circle of the ripple animation.
     */
    protected Circle mCircle;

    /**
     * Resize the circle so that it always covers more than the ripple area.
     */
    private float mCircleExpansion;

    /**
     * The ripple circle animation task.
     */
    protected DynamicsTask<LinearDynamics> mRippleTask;

    /**
     * The fade animation task for the background and the circle.
     */
    protected DynamicsTask<LinearDynamics> mRippleFadeTask;

    /**
     * Listeners.
     */
    protected List<Listener> mListeners;

    /**
     * The start point for the ripple effect.
     */
    protected float mRippleX;

    /**
     * The start point for the ripple effect.
     */
    protected float mRippleY;

    /**
     * The alpha of the ripple end state, which is only a small highlight on the button.
     */
    protected float mBackgroundOpacity;

    /**
     * The alpha of the ripple start state, which is the ripple circle.
     */
    protected float mRippleOpacity;

    /**
     * Kept so the color can be applied when the background and circle are created lazily in
     * start().
     */
    protected int mRippleColor;

    /**
     * Create a new ripple effect component, with no size and a white opaque ripple color.
     * @param scene The scene.
     */
    public RippleEffect(Scene scene) {
        // -1 is opaque white in ARGB.
        this(scene, 0f, 0f, -1);
    }

    /**
     * Create a new ripple effect component, with no size and a custom ripple color.
     * @param scene The scene.
     * @param rippleColor The ripple color, which defaults to solid white if not set.
     */
    public RippleEffect(Scene scene, int rippleColor) {
        this(scene, 0f, 0f, rippleColor);
    }

    /**
     * Create a new ripple effect component, with size and a white opaque ripple color.
     * @param scene The scene.
     * @param width The width of the ripple area.
     * @param height The height of the ripple area.
     */
    public RippleEffect(Scene scene, float width, float height) {
        this(scene, width, height, -1);
    }

    /**
     * Create a new ripple effect component with size and ripple color.
     *
     * @param scene The scene.
     * @param width The width of the ripple area.
     * @param height The height of the ripple area.
     * @param rippleColor The ripple color, which defaults to solid white if not set.
     */
    public RippleEffect(Scene scene, float width, float height, int rippleColor) {
        super(scene);

        prepareForDrawing();

        setSize(width, height);

        // Make sure we don't draw outside of the container when ripple animates.
        setClippingEnabled(true);

        // Default ripple look, adjustable through the setters.
        setBackgroundOpacity(0.27f);
        // Defaults: background highlight at 0.27 alpha, ripple circle at 0.2 alpha.
        setRippleOpacity(0.2f);
        setColor(rippleColor);
        setCircleExpansion(DEFAULT_CIRCLE_EXPANSION);
    }

    public void setBackgroundOpacity(float opacity) {
        mBackgroundOpacity = opacity;
    }

    public void setRippleOpacity(float opacity) {
        mRippleOpacity = opacity;
    }

    public void setColor(int rippleColorArgb) {
        mRippleColor = rippleColorArgb;
        // The children exist only after the first start(). Until then only the value is stored,
        // and start() applies it.
        if (mCircle != null) {
            mFadingBackground.setColor(rippleColorArgb);
            mCircle.setColor(rippleColorArgb);
        }
    }

    public void setColorRgb(int rgb) {
        // Forces full alpha, e.g. 0x3366CC becomes 0xFF3366CC.
        setColor(0xFF000000 | rgb);
    }

    public void setCircleExpansion(float factor) {
        mCircleExpansion = factor;
    }

    /**
     * Start the ripple effect at a specified location.
     * @param rippleX The first known x coordinate for the ripple start.
     * @param rippleY The first known y coordinate for the ripple start.
     */
    public void start(float rippleX, float rippleY) {
        // (Re)set state for the ripple.
        mRippleX = rippleX;
        mRippleY = rippleY;
        // The children and tasks are created on the first start() and reused afterwards. abort()
        // and end() do nothing before that.
        if (mCircle == null) {
            mFadingBackground = new Rectangle(getScene());
            mFadingBackground.setVisible(false);
            addChild(mFadingBackground);
            mFadingBackground.addModifier(new ResizeModifier(this));
            mCircle = new Circle(getScene());
            mCircle.setVisible(false);
            addChild(mCircle);
            setColor(mRippleColor);
            mRippleTask = new DynamicsTask<LinearDynamics>(new LinearDynamics()) {
                @Override
                public void onUpdate(LinearDynamics linearDynamics, float progress, float timeSinceLastUpdate) {
                    float decelerated = Utils.decelerate(progress, 0.5f);
                    // Diameter = larger side × eased progress × expansion, e.g. a 200 × 100 area
                    // with √2 grows to about 283.
                    mCircle.setSize(Math.max(mWidth, mHeight) * decelerated * mCircleExpansion);
                    float x = getPointX(0) + mRippleX;
                    float y = getPointY(0) + mRippleY;
                    mCircle.setPosition(Utils.linear(x, 0, decelerated), Utils.linear(y, 0, decelerated));
                }
            };
            mRippleFadeTask = new DynamicsTask<LinearDynamics>(new LinearDynamics()) {
                @Override
                public void onUpdate(LinearDynamics linearDynamics, float progress, float timeSinceLastUpdate) {
                    float decelerated = Utils.decelerate(progress);
                    mFadingBackground.setAlpha(mBackgroundOpacity * decelerated);
                    // Hidden once the alpha falls below half of one 8-bit step (0.5/255), where it
                    // would round to zero.
                    mFadingBackground.setVisible(mBackgroundOpacity * decelerated > 0.5f / 255f);
                    mCircle.setAlpha(mRippleOpacity * decelerated);
                    mCircle.setVisible(mRippleOpacity * decelerated > 0.5f / 255f);
                }

                @Override
                public void onFinish(LinearDynamics linearDynamics) {
                    // Only the fade-out (target 0, set by end()) reports a finish; completing the
                    // fade-in is ignored.
                    if (linearDynamics.getTarget() == 0f) {
                        onRippleFinished();
                        int nbr = mListeners != null ? mListeners.size() : 0;
                        for (int i = 0; i < nbr; i++) {
                            mListeners.get(i).onRippleFinished(RippleEffect.this);
                        }
                    }
                }
            };
        }
        // Every start restarts both animations from zero. The fade-in (speed 10) runs much faster
        // than the growth (speed 0.8).
        mRippleTask.getDynamics().setSpeed(0.8f);
        mRippleTask.getDynamics().setValue(0f);
        mRippleTask.getDynamics().setTarget(1f);
        mRippleFadeTask.getDynamics().setSpeed(10f);
        mRippleFadeTask.getDynamics().setValue(0f);
        mRippleFadeTask.getDynamics().setTarget(1f);
        getScene().addTask(mRippleTask);
        getScene().addTask(mRippleFadeTask);
        // The subclass hook runs before the listeners.
        onRippleStarted();

        int nbr = mListeners != null ? mListeners.size() : 0;
        for (int i = 0; i < nbr; i++) {
            mListeners.get(i).onRippleStarted(this);
        }
    }

    /**
     * Abort the ripple effect immediately.
     */
    public void abort() {
        // Listeners are not notified here, unlike a normal end().
        if (mCircle != null) {
            getScene().removeTask(mRippleFadeTask);
            getScene().removeTask(mRippleTask);
            mFadingBackground.setVisible(false);
            mCircle.setVisible(false);
        }
    }

    /**
     * End the ripple effect animation as soon as possible.
     */
    public void end() {
        if (mCircle != null) {
            mRippleFadeTask.getDynamics().setSpeed(3f);
            // The fade jumps to fully visible before fading out, even if the fade-in had not
            // completed.
            mRippleFadeTask.getDynamics().setValue(1f);
            mRippleFadeTask.getDynamics().setTarget(0f);
            // Re-added because the task may already have finished.
            getScene().addTask(mRippleFadeTask);

            // The growth continues from its current value, now faster, so the circle keeps
            // expanding while it fades.
            mRippleTask.getDynamics().setSpeed(3f);
            getScene().addTask(mRippleTask);
        }
    }

    /**
     * Special purpose extension point for subclasses.
     */
    protected void onRippleStarted() { }

    /**
     * Special purpose extension point for subclasses.
     */
    protected void onRippleFinished() { }

    public void addListener(Listener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<Listener>();
        }
        // Duplicates are kept and notified once per entry.
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * We might want to do certain things once ripple starts or finishes.
     */
    public interface Listener {

        /**
         * Called when the ripple has started.
         * @param ripple The ripple.
         */
        void onRippleStarted(RippleEffect ripple);

        /**
         * Called when the ripple has finished.
         * @param ripple The ripple.
         */
        void onRippleFinished(RippleEffect ripple);

    }
}

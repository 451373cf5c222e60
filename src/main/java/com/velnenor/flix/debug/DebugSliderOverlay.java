package com.velnenor.flix.debug;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;

/**
 * This overlay can be used to have user input for test purposes.
 */
public class DebugSliderOverlay extends Scene.ComponentOverlay {
    /**
     * SliderListener will be called when the user changes any values
     * of the slider.
     */
    private DebugSliderOverlayListener mListener;
    /**
     * The value label is anchored to the right end of the seek bar; it is updated on every
     * progress change.
     */
    private Label mValueLabel;

    /**
     * The SliderListener will be called whenever the user changes the
     * value of the slider. Optionally the title will be shown.
     *
     * Optionally you can set number of steps the seekbar has and what its
     * initial value is.
     *
     * Title and value label will be placed relative to the seekbar by the
     * Layouter.
     *
     * @param scene Scene to which the overlay will be added.
     * @param listener The listener will be called whenever the user changes
     *            something.
     */
    public DebugSliderOverlay(Scene scene, DebugSliderOverlayListener listener) {
        this(scene, null, listener);
    }

    /**
     * The SliderListener will be called whenever the user changes the
     * value of the slider. Optionally the title will be shown.
     *
     * Optionally you can set number of steps the seekbar has and what its
     * initial value is.
     *
     * Title and value label will be placed relative to the seekbar by the
     * Layouter.
     *
     * @param scene Scene to which the overlay will be added.
     * @param title Title will be shown to the left of the SeekBar.
     * @param listener The listener will be called whenever the user changes
     *            something.
     */
    public DebugSliderOverlay(Scene scene, String title, DebugSliderOverlayListener listener) {
        // Without a step count the seek bar gets 20 steps.
        this(scene, title, 20, listener);
    }

    /**
     * The SliderListener will be called whenever the user changes the
     * value of the slider. Optionally the title will be shown.
     *
     * Optionally you can set number of steps the seekbar has and what its
     * initial value is.
     *
     * Title and value label will be placed relative to the seekbar by the
     * Layouter.
     *
     * @param scene Scene to which the overlay will be added.
     * @param steps How many steps the seekbar has.
     * @param listener The listener will be called whenever the user changes
     *            something.
     */
    public DebugSliderOverlay(Scene scene, int steps, DebugSliderOverlayListener listener) {
        // Without an initial value the seek bar starts at the middle step; e.g. 20 steps start at
        // 10, and 5 steps start at 2 by integer division.
        this(scene, null, steps, steps / 2, listener);
    }

    /**
     * The SliderListener will be called whenever the user changes the
     * value of the slider. Optionally the title will be shown.
     *
     * Optionally you can set number of steps the seekbar has and what its
     * initial value is.
     *
     * Title and value label will be placed relative to the seekbar by the
     * Layouter.
     *
     * @param scene Scene to which the overlay will be added.
     * @param title Title will be shown to the left of the SeekBar.
     * @param steps How many steps the seekbar has.
     * @param listener The listener will be called whenever the user changes
     *            something.
     */
    public DebugSliderOverlay(Scene scene, String title, int steps, DebugSliderOverlayListener listener) {
        this(scene, title, steps, steps / 2, listener);
    }

    /**
     * The SliderListener will be called whenever the user changes the
     * value of the slider. Optionally the title will be shown.
     *
     * Optionally you can set number of steps the seekbar has and what its
     * initial value is.
     *
     * Title and value label will be placed relative to the seekbar by the
     * Layouter.
     *
     * @param scene Scene to which the overlay will be added.
     * @param steps How many steps the seekbar has.
     * @param value Initial value.
     * @param listener The listener will be called whenever the user changes
     *            something.
     */
    public DebugSliderOverlay(Scene scene, int steps, int value, DebugSliderOverlayListener listener) {
        this(scene, null, steps, value, listener);
    }

    /**
     * The SliderListener will be called whenever the user changes the
     * value of the slider. Optionally the title will be shown.
     *
     * Optionally you can set number of steps the seekbar has and what its
     * initial value is.
     *
     * Title and value label will be placed relative to the seekbar by the
     * Layouter.
     *
     * @param scene Scene to which the overlay will be added.
     * @param title Title will be shown to the left of the SeekBar.
     * @param steps How many steps the seekbar has.
     * @param value Initial value.
     * @param listener The listener will be called whenever the user changes
     *            something.
     */
    public DebugSliderOverlay(Scene scene, String title, final int steps, final int value, DebugSliderOverlayListener listener) {
        mListener = listener;
        Component slider = new Component(scene);
        super.setComponent(slider);

        Label titleLabel = new Label(scene, title);
        titleLabel.setTextShadow(2, 0, 0);
        titleLabel.setPivotPoint(0f, 1f);
        slider.addChild(titleLabel);
        mValueLabel = new Label(scene);
        mValueLabel.setTextShadow(2, 0, 0);
        mValueLabel.setPivotPoint(1f, 1f);
        slider.addChild(mValueLabel);

        // Pick good size of slider and margins depending on screen density.
        DisplayMetrics metrics = scene.getContext().getResources().getDisplayMetrics();
        // Sizes are given in dp and converted to pixels; at density 2.0 the 360 by 32 dp bar is
        // 720 by 64 px and the 16 dp margin is 32 px.
        int width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360, metrics));
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, metrics));
        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics));

        final SeekBar seekBarView = null;
        // The wrapper gets its size now, so the labels can be placed and the slider sized before a
        // SeekBar exists; the view is set later in createSeekBarView.
        final ViewWrapper seekBarWrapper = new ViewWrapper(scene, seekBarView, width, height);
        seekBarWrapper.setAutoUpdateViewHierarchy(false);
        // The view is added to the hierarchy explicitly by addViewToHierarchy in
        // createSeekBarView.
        slider.addChild(seekBarWrapper);

        // Layouting the slider and labels.
        Layouter.place(titleLabel, 0, 1, seekBarWrapper, 0, 0);
        Layouter.place(mValueLabel, 1, 1, seekBarWrapper, 1, 0);
        titleLabel.moveX(margin);
        mValueLabel.moveX(-margin);
        // This has to run after the labels are placed and moved, so the slider's size covers their
        // final positions.
        slider.setSizeToChildren();

        // Set up the seek bar-component. Needs to be done on UI-thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // steps and value are final so this Runnable can capture them.
            scene.postTask(new Runnable() {
                @Override
                public void run() {
                    createSeekBarView(seekBarWrapper, steps, value);
                }
            });
        } else {
            createSeekBarView(seekBarWrapper, steps, value);
        }
    }

    /**
     * Creates the seekbar on UI-thread.
     *
     * @param seekBarWrapper Wrapper to put the seekbar in.
     * @param steps How many steps the seek bar will have.
     * @param value Initial value of the seek bar.
     */
    private void createSeekBarView(ViewWrapper seekBarWrapper, int steps, int value) {
        final Scene scene = seekBarWrapper.getScene();
        SeekBar seekBarView = new SeekBar(scene.getContext());
        seekBarView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is normalized by the maximum; e.g. progress 5 of 20 steps gives 0.25.
                // With 0 steps this is 0/0, which gives NaN.
                float value = ((float)progress) / (float)seekBar.getMax();
                setValueText(value);
                // The listener is called on every progress change, whether or not it came from the
                // user.
                mListener.onSliderSet(DebugSliderOverlay.this, value);
                // The scene is invalidated so the new value text is drawn.
                scene.invalidate();
            }
        });
        // The listener is attached before the progress is set, so the initial value reaches the
        // label and the listener. setProgress makes no callback when value equals the current
        // progress of 0. setMax comes first because progress is clamped to the current maximum,
        // which defaults to 100.
        seekBarView.setMax(steps);
        seekBarView.setProgress(value);
        seekBarWrapper.setView(seekBarView);
        seekBarWrapper.addViewToHierarchy();
    }

    /**
     * Sets the value of the label (which is positioned to the right of the
     * slider).
     *
     * NOTE: this will set the text with 2 decimals. Use setValueText(String) or
     * setValueText(float, String) for another format.
     *
     * @param value The new value as float with 2 decimals precision.
     */
    public void setValueText(float value) {
        // String.format uses the default locale, so the decimal separator can be a comma.
        setValueText(String.format("%.2f", value));
    }

    /**
     * Sets the value of the label (which is positioned to the right of the
     * slider) with value and message to identify the value.
     *
     * NOTE: this will set the text with 2 decimals. Use setValueText(String)
     * for another format.
     *
     * @param value The value as float with 2 decimals precision.
     * @param text The message displayed to the right of the value, will be
     *            space separated.
     */
    public void setValueText(float value, String text) {
        // E.g. value 0.5 and text "ms" give "0.50 ms".
        setValueText(String.format("%.2f %s", value, text));
    }

    /**
     * Sets the label value directly with the provided text.
     *
     * @param text The new text for the label.
     */
    public void setValueText(String text) {
        mValueLabel.setText(text);
    }

    /**
     * Will be called every time changing the value on one of the slider bars.
     * Classes implementing this interface can add their own functionality to
     * the on changing value in a seek bar.
     */
    public interface DebugSliderOverlayListener {
        /**
         * Will be called after {@link DebugSliderOverlay#setValueText(float)}
         * is called from the slider component. Implement code to use the new
         * value.
         *
         * @param overlay The overlay that was changed.
         * @param value The new value of the overlay.
         */
        void onSliderSet(DebugSliderOverlay overlay, float value);
    }
}

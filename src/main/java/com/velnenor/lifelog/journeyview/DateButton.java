package com.velnenor.lifelog.journeyview;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.utils.TimeUtils;

/**
 * The DateButton component contains a date, a weekday label and a date picker button.
 * Clicks on the button are passed to the registered ButtonListener.
 */
public class DateButton extends Component {

    /**
     * Extra touch area, added once to the button width and once to its height.
     */
    private static final int DEFAULT_TOUCH_PADDING = U.dpi(20);

    private final Image mDatePickerImage;
    private final Label mWeekdayLabel;
    private final Label mDateLabel;
    private final RippleButton mDatePickerButton;

    private ButtonListener mButtonListener;

    public DateButton(Scene scene) {
        super(scene);
        mDatePickerImage = new Image(scene, R.drawable.ic_arrow_drop_down_white_xxhdpi);
        mDatePickerImage.cacheBitmapIfAbsent();
        addChild(mDatePickerImage);
        mDatePickerImage.setPadding(U.dpi(12), 0, 0, 0);

        mWeekdayLabel = new Label(scene, TextAppearance.BODY2);
        addChild(mWeekdayLabel);

        mDateLabel = new Label(scene, TextAppearance.BODY2);
        addChild(mDateLabel);

        mDatePickerButton = new RippleButton(scene);
        addChild(mDatePickerButton);
        mDatePickerButton.setConsumeTouchEvents(false);
        mDatePickerButton.setEnabled(true);
        mDatePickerButton.setVisible(true);
    }

    /**
     * The weekday label sits at the top left and the date label directly below it. The arrow is
     * placed right of the date label and vertically centred on it.
     */
    @Override
    protected void onLayout(float width, float height) {
        mWeekdayLabel.setPivotPoint(0, 0.5f);
        Layouter.placeY(mWeekdayLabel, 0, this, 0);
        Layouter.placeX(mWeekdayLabel, 0, this, 0, 2);

        mDateLabel.setPivotPoint(0, 0.5f);
        Layouter.placeY(mDateLabel, 0, mWeekdayLabel, 1);
        Layouter.placeX(mDateLabel, 0, this, 0, 2);

        mDatePickerImage.setPivotPoint(0, 0.5f);
        Layouter.placeY(mDatePickerImage, 0.5f, mDateLabel, 0.5f);
        Layouter.placeX(mDatePickerImage, 0, mDateLabel, 1);
    }

    /**
     * Label sizes are only valid after layout, so each one is laid out before the button is sized.
     * The button is as wide as the date label plus the arrow plus padding, and as high as both
     * labels plus padding.
     */
    public void setTime(long time) {
        mWeekdayLabel.setText(JourneyUtils.getRelativeWeekday(time));
        mDateLabel.setText(TimeUtils.getDisplayDate(time));

        mWeekdayLabel.layout(); // setWidth depends on the lazyily updated label, force layout
        mDateLabel.layout(); // setWidth depends on the lazyily updated label, force layout
        mDatePickerImage.layout(); // Make sure the height is up-to-date

        mDatePickerButton.setWidth(mDatePickerImage.getWidth() + mDateLabel.getWidth() +
                DEFAULT_TOUCH_PADDING);
        mDatePickerButton.setHeight(mDateLabel.getHeight() + mWeekdayLabel.getHeight() +
                DEFAULT_TOUCH_PADDING);

        // Re-placed because the date label width may have changed with the new text.
        Layouter.placeX(mDatePickerImage, 0, mDateLabel, 1);
        // X and Y are placed between the guides given to make the button larger than the
        // mWeekLabel and mDateLabel and thus touch the circumference
        Layouter.placeBetweenY(mDatePickerButton, 0.5f, mWeekdayLabel, 0, mDateLabel, 1);
        Layouter.placeBetweenX(mDatePickerButton, 0.5f, mDateLabel, 0, mDatePickerImage, 1);
    }

    /**
     * Replaces the listener rather than adding one: the previous listener is removed first, and
     * null just clears it.
     */
    public void setButtonListener(ButtonListener buttonListener) {
        mDatePickerButton.removeButtonListener(mButtonListener);
        if (buttonListener != null) {
            mDatePickerButton.addButtonListener(buttonListener);
        }
        mButtonListener = buttonListener;
    }
}

/*
 * Builds a horizontal strip of hour labels kept in one child container. Each addTime call formats
 * the hour of a millisecond timestamp, in a 24-hour or 12-hour style, and places a caption label
 * at the given x. The strip's height is set from the label added last.
 */
package com.velnenor.lifelog.journeyview;

import android.text.format.DateFormat;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.TextAppearance;

import java.util.Calendar;

public class Timeline extends Component {

    private static final int TIME_LABEL_COLOR = 0xAFFFFFFF;

    private final Component mTimeLabels;

    public Timeline(Scene scene) {
        super(scene);
        // Pivot at the left edge and vertical middle.
        setPivotPoint(0f, 0.5f);

        // Container for time labels
        mTimeLabels = new Component(scene);
        addChild(mTimeLabels);
    }

    /**
     * Adds a Time to the Timeline
     * @param timeStamp The time to show of the label in milliseconds
     * @param x The placement of the time label
     */
    public void addTime(long timeStamp, float x) {
        // The calendar comes from a shared pool, so it is returned at the end of this method,
        // after the label text has been formatted from it.
        Calendar calendar = JourneyUtils.obtainCalendar();
        calendar.setTimeInMillis(timeStamp);

        final Label label = new Label(getScene(), formatHour(calendar), TextAppearance.CAPTION);

        mTimeLabels.addChild(label);

        label.setTextColor(TIME_LABEL_COLOR);
        label.setX(x);
        setHeight(label.getHeight());

        JourneyUtils.recycleCalendar(calendar);
    }

    private static CharSequence formatHour(Calendar calendar) {
        if (JourneyUtils.is24hTimeFormat()) {
            return DateFormat.format("HH:mm", calendar);
        } else if (JourneyUtils.isAmPmStringTooLong()) {
            return DateFormat.format("h", calendar);
        } else {
            return DateFormat.format("h a", calendar);
        }
    }
}

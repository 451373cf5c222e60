package com.velnenor.lifelog.journeyview;

import com.velnenor.lifelog.model.ActivitySegment;

/**
 * Package-private, so only classes in journeyview can implement it.
 */
interface ActivitySegmentClickedListener {
    /**
     * If the user taps on an activity segment.
     *
     * @param segment The {@link ActivitySegment} that was tapped
     */
    void onItemClicked(ActivitySegment segment);
}

package com.velnenor.lifelog.ui.challenges;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.model.challenges.Components.ChallengeDateComponent;
import com.velnenor.lifelog.model.challenges.Components.ChallengeTextComponent;
import com.velnenor.lifelog.ui.challenges.items.ChallengeItem;
import com.velnenor.lifelog.utils.TextViewUtils;
import com.velnenor.lifelog.utils.TimeUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Utility class for all challenges stuff
 *
 */
public class ChallengeUtils {
    /** Ex: Completed 20 hours ago */
    public static final int TIME_SINCE = 0;

    /** Ex: Completed on 12/3/16 8:10 PM */
    public static final int SIMPLE_DATE = 1;

    /**
     * Format type
     */
    @IntDef ({
            // Only these two values are handled by the date overload of enableTextView. Any other
            // value returns without touching the view.
            TIME_SINCE,
            SIMPLE_DATE,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Format {
    }

    // Hiding constructor
    private ChallengeUtils() {
    }

    /**
     * Adds sorting rules to a list of ongoing challenges.
     * Challenges with different states are sorted in the following way:
     *
     * completed > inprogress > failed
     *
     * Challenges with the same state are sorted alphabetically.
     *
     * @param challenges ongoing challenges
     */
    public static void sortOngoingChallenges(@NonNull List<ChallengeItem> challenges) {

        // Resulting order is completed, then inprogress, then failed. Items in the same state are
        // ordered by title, ignoring case.
        Collections.sort(challenges, new Comparator<ChallengeItem>() {
            @Override
            public int compare(ChallengeItem lhs, ChallengeItem rhs) {
                int retValue = 0;

                Challenge lhsChallenge = lhs.getModel();
                Challenge rhsChallenge = rhs.getModel();

                // TextUtils.equals treats two null states as equal. A null lhs state that differs
                // from rhs still reaches the switch, where a null string throws.
                if (!TextUtils.equals(lhsChallenge.getState(), rhsChallenge.getState())) {
                    switch (lhsChallenge.getState()) {
                        case "inprogress":
                            // An inprogress item goes after a completed one but before a failed
                            // one.
                            retValue = 1;
                            // It it's not completed we set lhs as greater
                            if (!rhsChallenge.getState().equals("completed")) {
                                retValue = -1;
                            }
                            break;
                        case "failed":
                            retValue = 1;
                            break;
                        case "completed":
                            retValue = -1;
                            break;

                        // A state other than these three compares as 0 against any different
                        // state.
                        default:
                            break;
                    }
                } else {
                    // Sorting by challenge title from A-Z
                    retValue = lhsChallenge.getTitle().compareToIgnoreCase(rhsChallenge.getTitle());
                }

                return retValue;
            }
        });
    }

    /**
     * Adds sorting rules to a list of available challenges.
     * Sorting alphabetically.
     *
     * @param challenges challenges
     */
    public static void sortAvailableChallenges(@NonNull List<ChallengeItem> challenges) {

        // Orders by title only, ignoring case. Collections.sort is stable, so equal titles keep
        // their input order.
        Collections.sort(challenges, new Comparator<ChallengeItem>() {
            @Override
            public int compare(ChallengeItem lhs, ChallengeItem rhs) {
                Challenge lhsChallenge = lhs.getModel();
                Challenge rhsChallenge = rhs.getModel();

                // Sorting by challenge title from A-Z
                return lhsChallenge.getTitle().compareToIgnoreCase(rhsChallenge.getTitle());
            }
        });
    }

    /**
     * Adds sorting rules to a list of done challenges.
     * Sorting by completed date, most recent first
     *
     * @param challenges challenges
     */
    public static void sortDoneChallenges(@NonNull List<ChallengeItem> challenges) {

        // Comparing rhs to lhs gives descending order. For example, finishedAt 200 sorts before
        // 100. Long.compareTo avoids the overflow that subtracting two longs could cause.
        Collections.sort(challenges, new Comparator<ChallengeItem>() {
            @Override
            public int compare(ChallengeItem lhs, ChallengeItem rhs) {
                Challenge lhsChallenge = lhs.getModel();
                Challenge rhsChallenge = rhs.getModel();

                // Sorting by finished date
                return Long.valueOf(rhsChallenge.getFinishedAt()).compareTo(lhsChallenge.getFinishedAt());
            }
        });
    }

    /**
     * Adds sorting rules to list of available MiniCard challenges.
     * Sorting is done in the following order by individual challenge state:
     * completed > failed > inprogress
     * And then sorted by start time (most recent first)
     *
     * @param challenges available MiniCard challenges
     */
    public static void sortMiniCardPriority(@NonNull List<Challenge> challenges) {
        // The null check runs despite @NonNull. Lists with fewer than two items are already in
        // order.
        if (challenges == null || challenges.size() < 2) {
            return;
        }

        // Resulting order is completed, then failed, then inprogress. Within one state, the most
        // recent start time comes first.
        java.util.Collections.sort(challenges, new java.util.Comparator<Challenge>() {
            @Override
            public int compare(Challenge lhs, Challenge rhs) {
                int retValue = 0;
                if (!TextUtils.equals(lhs.getState(), rhs.getState())) {
                    switch (lhs.getState()) {
                        case "failed":
                            // A failed item goes after a completed one but before an inprogress
                            // one.
                            retValue = 1;
                            // It it's not completed we set lhs as greater
                            if (!rhs.getState().equals("completed")) {
                                retValue = -1;
                            }
                            break;
                        case "inprogress":
                            retValue = 1;
                            break;
                        case "completed":
                            retValue = -1;
                            break;

                        default:
                            break;
                    }
                } else {
                    // Sorting by challenge start time
                    retValue = Long.valueOf(rhs.getStartTime()).compareTo(lhs.getStartTime());
                }
                return retValue;
            }
        });
    }


    /**
     * Enable & Format TextView with desired text and ChallengeTextComponent
     *
     * @param textToChange Text view to format
     * @param textComponent ChallengeTextComponent to apply
     */
    public static void enableTextView(@NonNull TextView textToChange,
                                      @NonNull ChallengeTextComponent textComponent) {

        // The style is applied before the text is set.
        applyStyle(textToChange, textComponent.getStyle());
        enableTextView(textToChange, textComponent.getText());
    }

    /**
     * Enable & Format DateView
     *
     * @param textToChange      Text view to format
     * @param textComponent     ChallengeDateComponent to apply
     * @param format            int representing text format
     */
    public static void enableTextView(@NonNull TextView textToChange,
                                      @NonNull ChallengeDateComponent textComponent,
                                      @Format int format) {

        String text;
        long time = textComponent.getTime();

        switch (format) {
            case TIME_SINCE:
                // Times within the last week are shown relative, at day resolution. Older times
                // fall back to a date string. A flags value of 0 adds no extra formatting.
                text = DateUtils.getRelativeDateTimeString(textToChange.getContext(),
                        time,
                        DateUtils.DAY_IN_MILLIS,
                        DateUtils.WEEK_IN_MILLIS,
                        0).toString();
                break;
            case SIMPLE_DATE:
                text = TimeUtils.getDisplayDate(time);
                break;
            // An unknown format leaves style, text and visibility unchanged.
            default:
                return;
        }

        applyStyle(textToChange, textComponent.getStyle());
        enableTextView(textToChange, text);
    }

    /**
     * Always makes the view visible, so a view hidden earlier is shown again.
     */
    private static void enableTextView(@NonNull TextView textToChange,
                                       @NonNull String text) {

        textToChange.setVisibility(View.VISIBLE);
        textToChange.setText(text);
    }

    private static void applyStyle(@NonNull TextView textViewToChange, @NonNull String style) {
        // A null or empty style keeps the current appearance. TextUtils.isEmpty also keeps a null
        // value out of the switch.
        if (!TextUtils.isEmpty(style)) {

            switch (style) {
                case "headline":
                    TextViewUtils.setTextAppearance(textViewToChange, R.style.TextAppearance_Challenge_Headline);
                    break;
                case "title":
                    TextViewUtils.setTextAppearance(textViewToChange, R.style.TextAppearance_Challenge_Title);
                    break;
                case "body1":
                    TextViewUtils.setTextAppearance(textViewToChange, R.style.TextAppearance_Challenge_Body1);
                    break;
                case "body2":
                    TextViewUtils.setTextAppearance(textViewToChange, R.style.TextAppearance_Challenge_Body2);
                    break;
                case "subheading":
                    TextViewUtils.setTextAppearance(textViewToChange, R.style.TextAppearance_Challenge_Subhead);
                    break;
                case "caption":
                    TextViewUtils.setTextAppearance(textViewToChange, R.style.TextAppearance_Challenge_Caption);
                    break;
                case "points":
                    TextViewUtils.setTextAppearance(textViewToChange, R.style.TextAppearance_Challenge_Points);
                    break;

                // An unrecognised style is only logged. The view keeps its current appearance.
                default:
                    Logger.d("Unknown ChallengeTextComponent style:" + style);
            }
        }
    }
}

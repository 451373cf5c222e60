/*
 * Turns a list of sessions into display cards, one per session in list order. Each card's units,
 * colors and icons come from the session's activity type through a small creator type. Cards are
 * built once in the constructor, and callers get copies of the list.
 */
package com.velnenor.lifelog.model;

import android.content.Context;
import android.content.res.Resources;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.location.Session;

import java.util.ArrayList;
import java.util.List;

public class SessionBoard {

    private final List<SessionCard> mItems = new ArrayList<>();

    public SessionBoard(Context context, List<Session> list) {
        Resources resources = context.getResources();
        SessionCardCreator creator;
        for (Session session : list) {
            creator = new SessionCardCreator(session);
            SessionCard sessionBoardCard = creator.make(resources);
            mItems.add(sessionBoardCard);
        }
    }

    public List<SessionCard> getAllSessionBoardCards() {
        // Returns a new list on each call, so callers cannot change the board's order or content,
        // though the card objects themselves are shared.
        return new ArrayList<>(mItems);
    }


    static public class SessionCardCreator extends CardCreator<Session> {
        SessionCardCreator(Session item) {
            super(item);
        }

        @Override
        SessionCard make(Resources resources) {
            Session session = getItem();
            ActivityType type = session.getActivityType();

            // The session's start time as a string becomes the card id, so two sessions with the
            // same start time get equal ids.
            String uniqueId = String.valueOf(session.getStartTime());
            String unitSingular = resources.getString(type.getUnit(1));
            // The unit is looked up for a count of 1 and for Integer.MAX_VALUE, and the two
            // strings are stored as the singular and plural forms.
            String unitPlural = resources.getString(type.getUnit(Integer.MAX_VALUE));
            int colorLight = type.getPrimaryColor();
            int colorDark = type.getPrimaryDarkColor();
            int iconRegular = type.getIconResourceId(false);
            int iconGoalReached = type.getIconResourceId(true);
            // A type counts as time based when its unit resource for a count of one is the hours
            // string.
            boolean isTimeBased = type.getUnit(1) == R.string.hours_count_txt;
            SessionCard.Style style = SessionCard.Style.getBuilder()
                    .setIconResources(iconRegular, iconGoalReached)
                    .setColors(colorLight, colorDark)
                    .setUnitResources(unitSingular, unitPlural)
                    .setIsTimeBased(isTimeBased)
                    .create();

            SessionCard sessionBoardCard = new SessionCard(uniqueId, style);
            sessionBoardCard.setSession(session);
            return sessionBoardCard;
        }
    }


    /**
     * Keeps the item a card is built from; make is the one step a subclass supplies.
     */
    private static abstract class CardCreator<T> {
        private T mItem;

        CardCreator(T item) {
            mItem = item;
        }

        final T getItem() {
            return mItem;
        }

        abstract SessionCard make(Resources resources);
    }
}

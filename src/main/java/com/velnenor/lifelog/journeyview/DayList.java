package com.velnenor.lifelog.journeyview;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

/**
 * The DayList component contains a set of Day components.
 * It will lay out and attach Day components to this component so that they
 * are displayed correctly side by side.
 */
public class DayList extends Component {

    private final WindowedList<Day> mDays;

    public DayList(Scene scene) {
        super(scene);
        mDays = new WindowedList<Day>(scene, Day.class);
        mDays.setDirection(1);
        addChild(mDays);
    }

    /**
     * Get the Day component with the cache index given as parameter.
     *
     * @param aCacheIndex the cache index of the Day component requested.
     *
     * @return the Day component with the cache index given as parameter,
     *      or null if no such Day has been added to this DayList.
     */
    public Day getDayByCacheIndex(final int aCacheIndex) {
        // Checks the last day first, then scans in order. Returns null when no day has the index.
        Day day = null;
        int nbrDays = mDays.getNbrChildren();
        if (nbrDays > 0) {
            if (aCacheIndex == mDays.getLastChild().getCacheIndex()) {
                day = mDays.getLastChild();
            } else {
                for (int i = 0; i < nbrDays; i++) {
                    if (aCacheIndex == mDays.getChild(i).getCacheIndex()) {
                        day = mDays.getChild(i);
                        break;
                    }
                }
            }
        }
        return day;
    }

    /**
     * Adds a day, ordered by its start of day time.
     *
     * @param day the day
     *
     * @return the index of the added day, or -1 if it was not added
     */
    public int addDay(final Day day) {
        // Keeps days sorted by start time. A day starting after the last one is appended;
        // otherwise it goes before the first day that starts later. A day whose start equals an
        // existing one is not added, and -1 is returned.
        int index = -1;
        final long startOfDay = day.getStartOfDayTime();
        int nbrDays = mDays.getNbrChildren();
        if (nbrDays > 0) {
            if (startOfDay > mDays.getLastChild().getStartOfDayTime()) {
                index = mDays.addChild(day);
            } else {
                nbrDays = mDays.getNbrChildren();
                for (int i = 0; i < nbrDays; i++) {
                    if (startOfDay == mDays.getChild(i).getStartOfDayTime()) {
                        break;
                    }
                    if (startOfDay < mDays.getChild(i).getStartOfDayTime()) {
                        index = mDays.addChildAt(i, day);
                        break;
                    }
                }
            }
        } else {
            index = mDays.addChild(day);
        }
        return index;
    }

    /**
     * Remove day.
     *
     * @param day the day to remove
     */
    public void removeDay(final Day day) {
        mDays.removeChild(day);
    }

    /**
     * Clear days.
     */
    public void clearDays() {
        mDays.clear();
    }

    /**
     * Returns the leftmost day
     * @return the leftmost day
     */
    public Day getLeftmostDay() {
        // Expects at least one day; callers can check hasDays().
        return mDays.getChild(0);
    }

    /**
     * Returns the rightmost day
     * @return the rightmost day
     */
    public Day getRightmostDay() {
        // Expects at least one day; callers can check hasDays().
        return mDays.getChild(mDays.getNbrChildren() - 1);
    }

    public Day getDay(int index) {
        return mDays.getChild(index);
    }

    /**
     * Returns the index of the given Day
     * @param day the Day whose index should be returned
     * @return the index of day
     */
    public int getDayIndex(Day day) {
        return mDays.getChildIndex(day);
    }

    /**
     * Returns the day at a particular x position
     *
     * @param x the x position
     *
     * @return the Day or null if out of bounds or no days added
     */
    public Day getDayAtPosition(float x) {
        Day day = null;
        int dayIndex = mDays.getItemAt(x);
        if (dayIndex != -1) {
            day = mDays.getChild(dayIndex);
        }
        return day;
    }

    /**
     * Returns the day at a time in UTC ms
     *
     * @param time the time given as milliseconds since epoch of 1970-01-01 00:00:00,
     * i.e. a time in UTC timezone
     *
     * @return the Day or null if out of bounds or no days added
     */
    public Day getDayAtTime(long time) {
        Day day = null;
        int nbrDays = mDays.getNbrChildren();
        if (nbrDays > 0) {
            // Quickly rejects times outside the whole list. A time equal to the last day's end
            // passes this check but matches no day, because each day's end is exclusive, so null
            // is returned. Times in gaps between days also return null.
            if (time < mDays.getFirstChild().getStartOfDayTime()
                    || time > mDays.getLastChild().getEndOfDayTime()) {
                return day;
            }
            for (int i = 0; i < nbrDays; i++) {
                Day currentDay = mDays.getChild(i);
                if (time >= currentDay.getStartOfDayTime() &&
                        time < currentDay.getEndOfDayTime()) {
                    day = currentDay;
                    break;
                }
            }
        }
        return day;
    }

    public boolean hasDays() {
        return mDays.hasChildren();
    }

    /**
     * @return Number of days in list.
     */
    public int getNbrDays() {
        return mDays.getNbrChildren();
    }

    public void setWindowBounds(float lowerX, float upperX) {
        mDays.setWindowBounds(lowerX, upperX);
    }
}

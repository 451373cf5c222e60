package com.velnenor.lifelog.ui.card.chart.local;

/**
 * Used to compare which one of two data sets that should be highlighted when both data sets fall
 * on the same x value.
 */
enum Priority {
    /**
     * NONE ranks below every style priority and serves only as the starting value.
     */
    NONE(-1),
    LOW(0),
    HIGH(1);

    private final int mPriority;

    Priority(int priority) {
        mPriority = priority;
    }

    public int compare(Priority otherPriority) {
        return compare(this, otherPriority);
    }

    /**
     * Returns negative, zero or positive by rank; a null argument throws NullPointerException.
     */
    public static int compare(Priority p1, Priority p2) {
        return Integer.compare(p1.mPriority, p2.mPriority);
    }
}

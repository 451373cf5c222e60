package com.velnenor.lifelog.logger.offline;

import com.velnenor.lifelog.activityengine.engine.model.Session;

/**
 * A session with what the offline provider must do with its row: insert it (new), rewrite it
 * (its end time moved since the row was written) or delete it (removed).
 */
public class SessionHolder {
    private final Session mSession;
    private boolean mIsNew = true;
    private boolean mIsRemoved;
    private long mWrittenEndTime;

    public SessionHolder(Session session) {
        mSession = session;
        mWrittenEndTime = session.getEndTime();
    }

    public Session getSession() {
        return mSession;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public boolean isUpdated() {
        return !mIsNew && !mIsRemoved && mSession.getEndTime() != mWrittenEndTime;
    }

    public boolean isRemoved() {
        return mIsRemoved;
    }

    public void setIsRemoved() {
        mIsRemoved = true;
    }

    /**
     * Called once the row has been written or deleted: the holder is no longer new or removed, and
     * its current end time is the one stored.
     */
    public void clearFlags() {
        mIsNew = false;
        mIsRemoved = false;
        mWrittenEndTime = mSession.getEndTime();
    }
}

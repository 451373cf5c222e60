package com.velnenor.lifelog.logger.offline;

import java.util.List;

/**
 * A session stored again under the UUID of an earlier one replaces it: when the newer holder is
 * still new, the earlier one is flagged removed, so its row is deleted before the newer one is
 * inserted.
 */
public class MergeProcessor implements Processor {

    @Override
    public void process(List<SessionHolder> sessions) {
        for (int i = 0; i < sessions.size(); i++) {
            SessionHolder older = sessions.get(i);
            if (older.isRemoved()) {
                continue;
            }
            for (int j = i + 1; j < sessions.size(); j++) {
                SessionHolder newer = sessions.get(j);
                if (newer.isNew() && !newer.isRemoved()
                        && newer.getSession().getUUID().equals(older.getSession().getUUID())) {
                    older.setIsRemoved();
                    break;
                }
            }
        }
    }
}

package com.velnenor.lifelog.logger.offline;

import java.util.List;

/**
 * One step of the SessionTransformer: looks at the sessions stored so far from one source and
 * flags the holders whose rows must change.
 */
public interface Processor {
    void process(List<SessionHolder> sessions);
}

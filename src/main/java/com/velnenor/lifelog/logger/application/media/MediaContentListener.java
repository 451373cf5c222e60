/*
 * Callback that receives each finished listening record built by the music log manager.
 */
package com.velnenor.lifelog.logger.application.media;

import com.velnenor.lifelog.activityengine.engine.model.content.MusicContent;

public interface MediaContentListener {
    void onMusicContentCreated(MusicContent musicContent);
}

/*
 * Turns music-player broadcasts into listening records. A MusicReceiver reports new tracks through
 * onAudioItemCreated and play or pause through onPlayStateChanged. The manager keeps the current
 * track, the time playback started and whether music is playing. A record is emitted when the
 * track changes, playback stops or logging is disabled, only after 30 seconds of play, never for a
 * Spotify ad, and not for the track logged last. Callbacks arrive only after enable registers the
 * receiver.
 */
package com.velnenor.lifelog.logger.application.media;

import android.content.Context;
import android.content.IntentFilter;

import com.velnenor.lifelog.activityengine.engine.model.content.MusicContent;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

public class MusicLogManager implements AudioItem.AudioItemListener,
        MusicReceiver.MusicPlayerStateListener {
    /**
     * A start time of zero means no play interval is open.
     */
    private static final int NO_TIME_MUSIC_LISTENED = 0;

    /**
     * Minimum play time in milliseconds (30 s) before a track is logged.
     */
    private static final int MIN_PLAY_TIME = 30000;

    /**
     * One filter shared by all instances; the static block adds the remaining actions.
     */
    private static final IntentFilter sIntentFilter =
            new IntentFilter(MusicConstants.SPOTIFY_METADATA_CHANGED);

    private final MusicReceiver mReceiver;
    private final Context mContext;
    private long mStartTime = NO_TIME_MUSIC_LISTENED;
    /**
     * Last track logged; comparing with it keeps the same track from being logged twice in a row,
     * for example after a pause and resume.
     */
    private AudioItem mPreviousAudioItem;
    private AudioItem mCurrentAudioItem;
    private final MediaContentListener mMediaContentListener;
    private boolean mIsPlaying;
    private boolean mRegistered = false;
    private static final String SPOTIFY_AD_ID = "spotify:ad:";

    static {
        sIntentFilter.addAction(MusicConstants.SPOTIFY_PLAY_STATE_CHANGED_INTENT);
        sIntentFilter.addAction(MusicConstants.WALKMAN_TRACK_STARTED_INTENT);
        sIntentFilter.addAction(MusicConstants.WALKMAN_TRACK_PAUSED_INTENT);
        sIntentFilter.addAction(MusicConstants.WALKMAN_PLAYBACK_ERROR_INTENT);
    }

    public MusicLogManager(Context context, MediaContentListener mediaContentListener) {
        mContext = context;
        mReceiver = new MusicReceiver(this, this);
        mMediaContentListener = mediaContentListener;
    }

    public void enable() {
        if (!mRegistered) {
            // The previous-track marker is not reset, so a track logged before disable stays
            // suppressed after re-enable.
            mCurrentAudioItem = null;
            mStartTime = NO_TIME_MUSIC_LISTENED;
            mIsPlaying = false;
            mContext.registerReceiver(mReceiver, sIntentFilter);
            mRegistered = true;
        }
    }

    public void disable() {
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            // Flushes a track that is still open before logging stops.
            insertCurrentContentIfNeeded();
            mRegistered = false;
        }
    }

    private void insertCurrentContentIfNeeded() {
        if (mCurrentAudioItem != null
                && !mCurrentAudioItem.equals(mPreviousAudioItem)) {
            // With no open interval there is nothing to log.
            if (mStartTime != NO_TIME_MUSIC_LISTENED) {
                if (System.currentTimeMillis() - mStartTime > MIN_PLAY_TIME
                        && !isContentAdvertisement()) {
                    long currentTimeMillis = System.currentTimeMillis();
                    long startTime = mStartTime;
                    AudioItem audioItem = mCurrentAudioItem;
                    // Guards against a clock that stepped back, which would put the end before the
                    // start.
                    if (currentTimeMillis > startTime) {
                        currentTimeMillis = getAdjustedTrackLength(audioItem, startTime,
                                currentTimeMillis);
                        MusicContent musicContent = new MusicContent(
                                audioItem.getAudioPlayer(), audioItem.getTrackTitle(),
                                audioItem.getArtistName(), audioItem.getAlbumName(),
                                audioItem.getUri(), audioItem.getTrackId(),
                                startTime, currentTimeMillis);
                        mMediaContentListener.onMusicContentCreated(musicContent);
                    }
                    // Marked as logged even when the clock check above skipped the record.
                    mPreviousAudioItem = mCurrentAudioItem;
                }
            }
        }
    }

    private boolean isContentAdvertisement() {
        // Spotify ad track ids start with this prefix.
        return mCurrentAudioItem != null && mCurrentAudioItem.getTrackId() != null
                && mCurrentAudioItem.getTrackId().startsWith(SPOTIFY_AD_ID);
    }

    @Override
    public void onPlayStateChanged(String player, boolean isPlaying) {
        if (isPlaying) {
            // The start time is set only on the change to playing, so repeated playing broadcasts
            // keep the running interval.
            if (!mIsPlaying) {
                mStartTime = System.currentTimeMillis();
            }
        } else {
            // On stop, the open interval is flushed and then closed.
            insertCurrentContentIfNeeded();
            mStartTime = NO_TIME_MUSIC_LISTENED;
        }
        mIsPlaying = isPlaying;
    }

    private long getAdjustedTrackLength(AudioItem audioItem, long startTime,
                                        long currentTimeMillis) {
        long endTime = currentTimeMillis;
        int trackLengthInMillis = audioItem.getTrackLength();
        boolean isSpotifyTrack =
                audioItem.getAudioPlayer() == MusicContent.AudioPlayer.SPOTIFY;
        // Example: start 1,000,000 ms, now 1,250,000 ms, length 200,000 ms. The elapsed 250,000
        // exceeds 200,000, so the end becomes 1,200,000. Walkman items and an unknown length keep
        // the current time.
        if (isSpotifyTrack && trackLengthInMillis > 0
                && currentTimeMillis - startTime > trackLengthInMillis) {
            endTime = startTime + trackLengthInMillis;
        }
        return endTime;
    }

    @Override
    public void onAudioItemCreated(AudioItem audioItem) {
        Logger.d(LogcatCategory.MEDIA_CONTENT, " onAudioItemCreated " + audioItem.toString());
        // The outgoing track is flushed first, while mStartTime still belongs to it.
        insertCurrentContentIfNeeded();
        mCurrentAudioItem = audioItem;
        switch (mCurrentAudioItem.getAudioPlayer()) {
            case SPOTIFY:
                // Spotify metadata can arrive while paused, so the clock restarts only if an
                // interval is open. A Walkman track start implies playback, so it always starts
                // one.
                if (mStartTime != NO_TIME_MUSIC_LISTENED) {
                    mStartTime = System.currentTimeMillis();
                }
                break;
            case WALKMAN:
                mStartTime = System.currentTimeMillis();
                break;
            default:
                break;
        }
    }
}

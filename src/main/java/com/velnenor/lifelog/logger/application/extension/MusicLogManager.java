package com.velnenor.lifelog.logger.application.extension;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.velnenor.lifelog.logger.provider.LogHandler;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

/**
 * Detects if the user has listened to music for a while and save the information. The detected time will range between two calls of onReceive
 * so a bit more time could be captured if the user pause / resume then continue to listen to the same track.
 */
public class MusicLogManager implements MusicReceiver.MusicListener {
    // If the user listens to music within this time limit, it will not be saved.
    private static final int MIN_PLAY_TIME = 30000;
    /**
     * One filter shared by all instances, filled once in the static block.
     */
    private static final IntentFilter sIntentFilter = new IntentFilter();
    private static final int NO_TIME_MUSIC_LISTENED = 0;
    private static final String SPOTIFY_AD_ID = "spotify:ad:";

    // Listen to these actions to save informaion about music player status and music player used.
    static {
        sIntentFilter.addAction(MusicConstants.SPOTIFY_METADATA_CHANGED);
        sIntentFilter.addAction(MusicConstants.SPOTIFY_PLAY_STATE_CHANGED_INTENT);
        sIntentFilter.addAction(MusicConstants.WALKMAN_TRACK_STARTED_INTENT);
        sIntentFilter.addAction(MusicConstants.WALKMAN_TRACK_PAUSED_INTENT);
        sIntentFilter.addAction(MusicConstants.WALKMAN_PLAYBACK_ERROR_INTENT);
    }

    private final Context mContext;

    private boolean mRegistered = false;
    private MusicContent mCurrentContent;
    private MusicContent mPreviousContent;
    private long mStartTime = 0;
    private boolean mIsPlaying;

    private final MusicReceiver mReceiver;
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    /**
     * Constructor.
     *
     * @param context
     *            The Context to register and unregister the BroadcastReceiver.
     */
    public MusicLogManager(Context context) {
        mContext = context;
        mReceiver = new MusicReceiver(this);
    }

    /**
     * Register the BroadcastReceiver. Safe to be called multiple times.
     */
    public void enable() {
        // The guard makes repeat calls do nothing. Each enable builds a new HandlerThread because
        // disable quits the old one.
        if (!mRegistered) {
            mHandlerThread = HandlerThreadFactory.createHandlerThread("music-logger");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
            // The current track is cleared, but mPreviousContent is kept, so the same track is not
            // logged twice across disable and enable.
            mCurrentContent = null;
            mStartTime = NO_TIME_MUSIC_LISTENED;
            mIsPlaying = false;

            mContext.registerReceiver(mReceiver, sIntentFilter);
            mRegistered = true;
        }
    }

    /**
     * Unregister the BroadcastReceiver. The current music log is saved as a new log entry. Safe to be called multiple times.
     */
    public void disable() {
        if (mRegistered) {
            // Cancel any possible pending events
            mHandler.removeCallbacksAndMessages(null);

            mContext.unregisterReceiver(mReceiver);
            // This runs after the pending callbacks are removed, so the final log it posts is not
            // cancelled. quitSafely then lets that log run.
            insertCurrentContentIfNeeded();

            // Consume any possible pending messages
            mHandlerThread.quitSafely();

            mRegistered = false;
        }
    }

    /**
     * Save the current music content if:
     *
     * <ul>
     * <li>There are data to insert.
     * <li>The same music has not been saved already.
     * <li>The user has listened long enough.
     * <li>It is not a commercial ad.
     * </ul>
     */
    private void insertCurrentContentIfNeeded() {
        // All of these must hold. For example, start 10000 and now 45000 give 35000 > 30000, so
        // the track is logged; exactly 30000 is not. Setting mPreviousContent afterwards makes a
        // repeat of the same track skip.
        if (mCurrentContent != null && !isSameContent(mCurrentContent, mPreviousContent) && mStartTime != NO_TIME_MUSIC_LISTENED
                && System.currentTimeMillis() - mStartTime > MIN_PLAY_TIME && !isContentAdvertisement()) {
            insertMusicLog(mCurrentContent, mStartTime);
            mPreviousContent = mCurrentContent;
        }
    }

    /**
     * Check if the music is a commercial ad instead of actual music.
     */
    private boolean isContentAdvertisement() {
        // Only content with a track id can be an ad; only the SPOTIFY path sets one.
        return mCurrentContent != null && mCurrentContent.getTrackId() != null && mCurrentContent.getTrackId().startsWith(SPOTIFY_AD_ID);
    }

    /**
     * Return true if the two music contents are the same.
     */
    private boolean isSameContent(MusicContent c1, MusicContent c2) {
        // A null on either side counts as different, so the first track is always eligible.
        if (c1 == null || c2 == null) {
            return false;
        }
        // The track id wins over the uri. Content with neither never matches, so it is logged
        // every time.
        if (!TextUtils.isEmpty(c1.getTrackId())) {
            return c1.getTrackId().equals(c2.getTrackId());
        } else if (!TextUtils.isEmpty(c1.getUri())) {
            return c1.getUri().equals(c2.getUri());
        } else {
            return false;
        }
    }

    @Override
    public void onPlayStateChanged(String player, boolean isPlaying) {
        // Only a change from stopped to playing starts the timer. Repeated play broadcasts keep
        // the original start.
        if (isPlaying) {
            if (!mIsPlaying) {
                mStartTime = System.currentTimeMillis();
            }
        } else {
            // A pause logs the track and then clears the timer, so paused time is not counted.
            insertCurrentContentIfNeeded();
            mStartTime = NO_TIME_MUSIC_LISTENED;
        }
        mIsPlaying = isPlaying;
    }

    @Override
    public void onMetadataChanged(String player, MusicContent content) {
        // The outgoing track is logged with its own start time before it is replaced.
        insertCurrentContentIfNeeded();
        mCurrentContent = content;
        switch (player) {
            case MusicConstants.SPOTIFY:
                // Restart the timer only if playback is already being timed
                if (mStartTime != NO_TIME_MUSIC_LISTENED) {
                    mStartTime = System.currentTimeMillis();
                }
                break;
            case MusicConstants.WALKMAN:
                // Always restarts, because WALKMAN sends this just before its play-state call.
                // That call does not reset the timer while already playing.
                mStartTime = System.currentTimeMillis();
                break;
            default:
                break;
        }
    }

    /**
     * The insert runs on the handler thread. Content and start are captured because the fields
     * change right after.
     */
    private void insertMusicLog(final MusicContent content, final long startTime) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogHandler.insertMusicLog(mContext, content, startTime);
            }
        });
    }
}

package com.velnenor.lifelog.logger.application.extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives intents regarding the MusicLog.
 */
public class MusicReceiver extends BroadcastReceiver {
    private final MusicListener mListener;

    /**
     * Constructor.
     *
     * @param listener
     *            The MusicListener to call when the information arrives.
     */
    public MusicReceiver(MusicListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // Intents without an action are ignored.
        if (intentAction == null) {
            return;
        }
        switch (intentAction) {
            // A playback error ends timing exactly like a pause does.
            case MusicConstants.WALKMAN_PLAYBACK_ERROR_INTENT:
            case MusicConstants.WALKMAN_TRACK_PAUSED_INTENT:
                mListener.onPlayStateChanged(MusicConstants.WALKMAN, false);
                break;

            case MusicConstants.WALKMAN_TRACK_STARTED_INTENT:
                // Order matters. Metadata first logs the previous track and starts the timer; the
                // play state then marks playback as running.
                mListener.onMetadataChanged(MusicConstants.WALKMAN, new MusicContent(intent));
                mListener.onPlayStateChanged(MusicConstants.WALKMAN, true);
                break;

            case MusicConstants.SPOTIFY_PLAY_STATE_CHANGED_INTENT:
                // A missing extra reads as false and is handled as a pause.
                mListener.onPlayStateChanged(MusicConstants.SPOTIFY, intent.getBooleanExtra(MusicConstants.SPOTIFY_PLAYING_EXTRA, false));
                break;

            case MusicConstants.SPOTIFY_METADATA_CHANGED:
                mListener.onMetadataChanged(MusicConstants.SPOTIFY, new MusicContent(intent));
                break;

            default:
                break;
        }
    }

    /**
     * A listener listening to MusicContent events.
     */
    public interface MusicListener {

        /**
         * Indicates that the player has been playing or been pausing.
         *
         * @param player
         *            determines which player has changed the play state.
         * @param isPlaying
         *            true if the player is playing music.
         */
        void onPlayStateChanged(String player, boolean isPlaying);

        /**
         * Indicates that the music is changed.
         *
         * @param player
         *            determines which player has changed the music.
         * @param content
         *            The new music content.
         */
        void onMetadataChanged(String player, MusicContent content);
    }
}

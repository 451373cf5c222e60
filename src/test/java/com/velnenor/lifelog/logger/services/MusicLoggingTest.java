/*
 * Plays music-player broadcasts into a running logger and checks the music that ends up inside
 * stored sessions. setUp adds a step counter so an activity engine runs, starts LoggerHostService
 * and waits for its MusicReceiver. Each test then sends track and play-state broadcasts, advancing
 * Robolectric's clock between them to set how long each track plays. flushAndReadMusic moves the
 * clock on, sends the flush command, waits for a session row and collects the music of every
 * stored session.
 */
package com.velnenor.lifelog.logger.services;

import static com.velnenor.lifelog.logger.services.ServicesTestSupport.app;
import static com.velnenor.lifelog.logger.services.ServicesTestSupport.registered;
import static com.velnenor.lifelog.logger.services.ServicesTestSupport.rows;
import static com.velnenor.lifelog.logger.services.ServicesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.engine.model.content.MusicContent;
import com.velnenor.lifelog.logger.LoggerHostService;
import com.velnenor.lifelog.logger.application.media.MusicConstants;
import com.velnenor.lifelog.logger.application.media.MusicReceiver;
import com.velnenor.lifelog.logger.provider.SessionContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
// Instrumented, so that the logger's reading of the wall clock follows Robolectric's clock.
@Config(instrumentedPackages = {"com.velnenor.lifelog.activityengine", "com.velnenor.lifelog.logger"})
public class MusicLoggingTest {

    // Started in setUp; flushAndReadMusic sends its flush command to this same instance, and each
    // test destroys it at its end.
    private ServiceController<LoggerHostService> mLogger;

    @Before
    public void setUp() throws Exception {
        ServicesTestSupport.installApp();
        // A phone with a step counter runs an activity engine, which a flush ends the session of.
        SensorManager sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        mLogger = Robolectric.buildService(LoggerHostService.class).create().startCommand(0, 1);
        // Broadcasts sent before the receiver is registered would be lost, so the tests start only
        // after this wait.
        waitFor("the music receiver", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return registered(MusicReceiver.class) != null;
            }
        });
    }

    // Sends the action with the given extras (null for none), then advances the main looper by
    // after, the time the player spends in that state before the next event. Duration.ZERO still
    // runs the broadcast's delivery.
    private static void play(String action, Intent extras, Duration after) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idleFor(after);
    }

    private static Intent walkmanTrack(String title) {
        Intent track = new Intent();
        track.putExtra(MusicConstants.WALKMAN_EXTRA_TRACK_NAME, title);
        track.putExtra(MusicConstants.WALKMAN_EXTRA_ARTIST_NAME, "The Band");
        track.putExtra(MusicConstants.WALKMAN_EXTRA_ALBUM_NAME, "The Album");
        // The track URI is built from the title, so every track has a distinct one.
        track.putExtra(MusicConstants.WALKMAN_EXTRA_TRACK_URI, "content://media/audio/" + title);
        return track;
    }

    /** The music of the stored sessions, once the flush has stored the session. */
    private List<MusicContent> flushAndReadMusic() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // The flush reaches the running service as a second start command.
        mLogger.withIntent(new Intent(LoggerHostService.ACTION_FLUSH)).startCommand(0, 2);
        waitFor("the stored session", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !rows(SessionContract.CONTENT_URI_SESSIONS, "json").isEmpty();
            }
        });
        List<MusicContent> music = new ArrayList<>();
        // Music is gathered from every stored session row, not only the first one.
        for (String[] row : rows(SessionContract.CONTENT_URI_SESSIONS, "json")) {
            music.addAll(Session.fromJson(row[0]).getMusicContentList());
        }
        return music;
    }

    @Test
    public void aTrackPlayedOnTheMusicPlayerEndsAsAStoredMusicSession() throws Exception {
        // The Walkman track plays for three minutes, then a pause broadcast ends it.
        play(MusicConstants.WALKMAN_TRACK_STARTED_INTENT, walkmanTrack("First"), Duration.ofMinutes(3));
        play(MusicConstants.WALKMAN_TRACK_PAUSED_INTENT, null, Duration.ZERO);

        List<MusicContent> music = flushAndReadMusic();
        assertEquals(1, music.size());
        assertEquals(MusicContent.AudioPlayer.WALKMAN, music.get(0).getAudioPlayer());
        assertEquals("First", music.get(0).getTitle());
        assertEquals("The Band", music.get(0).getArtist());
        assertEquals("The Album", music.get(0).getAlbum());
        mLogger.destroy();
    }

    private static Intent spotifyTrack(String id, String title) {
        Intent track = new Intent();
        track.putExtra(MusicConstants.SPOTIFY_EXTRA_ID_NAME, id);
        track.putExtra(MusicConstants.SPOTIFY_EXTRA_TRACK_NAME, title);
        track.putExtra(MusicConstants.SPOTIFY_EXTRA_ARTIST_NAME, "Someone");
        track.putExtra(MusicConstants.SPOTIFY_EXTRA_TRACK_LENGTH, 200000);
        return track;
    }

    private static Intent playing(boolean playing) {
        Intent state = new Intent();
        state.putExtra(MusicConstants.SPOTIFY_PLAYING_EXTRA, playing);
        return state;
    }

    @Test
    public void adsAndTracksPlayedThirtySecondsOrLessAreNotStored() throws Exception {
        // An ad played for a minute, then a track skipped after 20 s, then one played for 2 min.
        play(MusicConstants.SPOTIFY_METADATA_CHANGED, spotifyTrack("spotify:ad:1", "Ad"), Duration.ZERO);
        // Playback starts on the ad, which plays for a minute but carries an ad id.
        play(MusicConstants.SPOTIFY_PLAY_STATE_CHANGED_INTENT, playing(true), Duration.ofMinutes(1));
        // Replaced after 20 s, which is within the 30 s limit the test name states.
        play(MusicConstants.SPOTIFY_METADATA_CHANGED, spotifyTrack("spotify:track:2", "Skipped"),
                Duration.ofSeconds(20));
        // Plays for two minutes, until the pause below.
        play(MusicConstants.SPOTIFY_METADATA_CHANGED, spotifyTrack("spotify:track:3", "Kept"),
                Duration.ofMinutes(2));
        play(MusicConstants.SPOTIFY_PLAY_STATE_CHANGED_INTENT, playing(false), Duration.ZERO);

        List<MusicContent> music = flushAndReadMusic();
        // Only the two-minute track survives; the ad and the 20 s track are both absent.
        assertEquals(1, music.size());
        assertEquals("Kept", music.get(0).getTitle());
        assertEquals(MusicContent.AudioPlayer.SPOTIFY, music.get(0).getAudioPlayer());
        mLogger.destroy();
    }
}

package com.velnenor.lifelog.utils;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio;
import android.text.TextUtils;
import android.widget.ImageView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.logger.model.Track;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.ui.ContentAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is managing Music related data fetching tasks.
 */
public class MusicInfoRetriever {

    public static final String EXTERNAL_PROVIDER_PATH = "content://media/external/audio/media";

    private static final boolean DEBUG = false;

    private static final String AUDIO_DATA_TYPE = "audio/*";

    private static final String START_WALKMAN_PLACKBACK_ACTION = "com.sonyericsson.music.action.START_PLAYBACK";

    private static final String LOG_TAG = MusicInfoRetriever.class.getName();

    /**
     * Static, so album art decoded once is shared by every instance of this class.
     */
    private static final BitmapPriorityCache sAlbumArtCache = new BitmapPriorityCache(8 * 1024 * 1024, 2 * 1024 * 1024);

    /**
     * One background thread for all instances, so album art loads run one at a time in submission
     * order, off the UI thread.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Orders by count, highest first, so the first n entries of a sorted list are the n most
     * played; equal counts are ordered by the track's hash code.
     */
    private static final Comparator<InstanceCounter> sInstanceCounterComparator = new Comparator<InstanceCounter>() {

        @Override
        public int compare(InstanceCounter lhs, InstanceCounter rhs) {
            return rhs.getCount() > lhs.getCount() ?  1 :
                rhs.getCount() == lhs.getCount() ? Integer.compare(rhs.getObject().hashCode(), lhs.getObject().hashCode()) : -1;
        }
    };

    private final Context mContext;

    /**
     * Creates a new instance.
     *
     * @param context
     *            the {@link Context}.
     */
    public MusicInfoRetriever(Context context) {
        mContext = context;
    }

    /**
     * Start external music player.
     *
     * @param activity
     *            the {@link Activity}.
     * @param track
     *            the {@link Track}.
     */
    public static void startPlaybackActivity(Activity activity, Track track) {
        // Spotify tracks open their track id through ACTION_VIEW. Other tracks prefer the track
        // id, then the URI, and launch only for URIs under the external audio provider. Anything
        // else builds no intent and does nothing.
        String player = track.getPlayer();
        Intent intent = null;
        if ("Spotify".equals(player) && !TextUtils.isEmpty(track.getTrackId())) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(track.getTrackId()));
        } else {
            String uri = track.getTrackId();
            if (TextUtils.isEmpty(uri)) {
                uri = track.getUri();
            }
            if (!TextUtils.isEmpty(uri) && uri.startsWith(EXTERNAL_PROVIDER_PATH)) {
                intent = new Intent();
                intent.setAction(START_WALKMAN_PLACKBACK_ACTION);
                intent.setDataAndType(Uri.parse(uri), AUDIO_DATA_TYPE);
            }
        }
        if (intent != null) {
            try {
                activity.startActivity(intent);
                // Reached only after startActivity returns, so a missing player activity reports
                // no analytics event.
                Event event = EventFactory.createEvent(
                        EventCategory.MUSIC, EventAction.EXTERNAL_LAUNCH, player);
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();
            } catch (ActivityNotFoundException e) {
                // Ignore
            }
        }
    }

    /**
     * Start external music player for a bookmark's track.
     */
    public static void startPlaybackActivity(Activity activity,
            com.velnenor.lifelog.model.Track track) {
        startPlaybackActivity(activity, toTrack(track));
    }

    /**
     * The player, id and URI that playback and album art go by, as the logger's track.
     */
    private static Track toTrack(com.velnenor.lifelog.model.Track track) {
        return new Track(null, null, track.getArtist(), track.getAlbum(), track.getTitle(),
                track.getUri(), track.getTrackId(), track.getPlayer());
    }

    /**
     * Get player icon identifier.
     *
     * @param player
     *            the player name.
     *
     * @return the icon identifier.
     */
    public int getPlayerIconId(String player) {
        int iconId;
        // player must not be null; a switch on a null String throws NullPointerException.
        switch (player) {
            case "Spotify":
                iconId = R.drawable.ic_spotify;
                break;
            case "Walkman":
                iconId = R.drawable.ic_walkman;
                break;
            default:
                iconId = R.drawable.default_app;
        }
        return iconId;
    }

    /**
     * Get player name.
     *
     * @param player
     *            the player.
     *
     * @return the player name.
     */
    public String getPlayerName(String player) {
        String name;
        switch (player) {
            case "Spotify":
                name = "Spotify";
                break;
            // Walkman falls through to default, so every player other than Spotify gets the Sony
            // Music label.
            case "Walkman":
            default:
                name = mContext.getResources().getString(R.string.activity_sony_music);
                break;
        }
        return name;
    }

    /**
     * Make list of sections using title item and order sections by player.
     *
     * @param sections
     *            the content list.
     */
    public static void orderItemsByPlayerAndAddHeaders(List<ContentAdapter.Item> sections) {
        // Sorts the list in place and first adds one header item per distinct player, whose track
        // carries only the player name. Every item needs a non-null player for the comparison
        // below.
        Map<String, ContentAdapter.Item> players = new HashMap<>();
        for (ContentAdapter.Item section : sections) {
            String player = section.mTrack.getPlayer();
            if (!players.containsKey(player)) {
                players.put(section.mTrack.getPlayer(), new ContentAdapter.Item(null, player, null, 0,
                        new Track(null, null, null, null, null, null, null, player)));
            }
        }
        sections.addAll(players.values());

        Collections.sort(sections, new Comparator<ContentAdapter.Item>() {
            @Override
            public int compare(ContentAdapter.Item lhs, ContentAdapter.Item rhs) {
                Track leftTrack = lhs.mTrack;
                Track rightTrack = rhs.mTrack;
                // Within one player, an item with start time -1 goes ahead of the other and the
                // rest ascend by start time. Players compare by name, e.g. Spotify@5, Walkman@3,
                // Spotify@2 become Spotify@2, Spotify@5, Walkman@3, with the headers among them.
                if (leftTrack.getPlayer().equals(rightTrack.getPlayer())) {
                    return leftTrack.getStartTime() == -1
                            ? -1 : rightTrack.getStartTime() == -1
                            ? 1 : Long.compare(leftTrack.getStartTime(), rightTrack.getStartTime());
                }
                return leftTrack.getPlayer().compareTo(rightTrack.getPlayer());
            }
        });
    }

    /**
     * Get the most listened tracks in the given list.
     *
     * @param list
     *            the list to get the tracks from.
     * @param nbrOfTracks
     *            the most listen tracks.
     *
     * @return the map of player, track list.
     */
    public static Map<String, List<Track>> getTopTracks(List<Track> list, int nbrOfTracks) {
        // Tracks with a null player are skipped. Each player maps to its own counters, keyed by
        // the track's string form.
        Map<String, Map<String, InstanceCounter>> trackMap = new HashMap<>();
        for (Track t : list) {
            String player = t.getPlayer();
            if (player != null) {
                Map<String, InstanceCounter> tracksByPlayer = trackMap.get(player);
                if (tracksByPlayer == null) {
                    tracksByPlayer = new HashMap<>();
                    trackMap.put(player, tracksByPlayer);
                }
                String trackStr = getTrackAsString(t);
                InstanceCounter counter = tracksByPlayer.get(trackStr);
                if (counter == null) {
                    // The first Track seen for a key stands for all its repeats.
                    counter = new InstanceCounter(t, 0);
                    tracksByPlayer.put(trackStr, counter);
                }
                counter.incrementCount();
            }
        }
        Map<String, List<Track>> topTracks = new HashMap<>();
        for (Map.Entry<String, Map<String, InstanceCounter>> entry : trackMap.entrySet()) {
            Collection<InstanceCounter> values = entry.getValue().values();
            List<InstanceCounter> counters = new ArrayList<>(values);
            Collections.sort(counters, sInstanceCounterComparator);
            int sz = counters.size();
            List<Track> top = new ArrayList<>();
            // At most nbrOfTracks per player. Zero or a negative count gives an empty list for
            // each player. E.g. Walkman plays A, A, B with nbrOfTracks 1 give {Walkman: [A]}.
            for (int i = 0; i < nbrOfTracks && i < sz; i++) {
                InstanceCounter c = counters.get(i);
                top.add((Track)c.getObject());
            }
            topTracks.put(entry.getKey(), top);
        }
        return topTracks;
    }

    /**
     * Two tracks equal in artist, album, title and URI count as one, even if their track ids or
     * start times differ. Null fields appear as "null".
     */
    private static String getTrackAsString(Track t) {
        return t.getArtist() + "," + t.getAlbum() + "," + t.getTitle() + "," + t.getUri();
    }

    /**
     * Try and load albumArt for a track.
     *
     * @param track
     *            the {@link Track}.
     * @param imageView
     *            ImageView where the loaded albumArt should be set.
     */
    public void loadAlbumArt(Track track, ImageView imageView) {
        // A non-empty URI wins and is always treated as Walkman. Only without one is the track id
        // used, by player. A track with neither leaves the view unchanged.
        if (!TextUtils.isEmpty(track.getUri())) {
            loadAlbumArtFromTrack("Walkman", track.getUri(), imageView);
        } else if ("Walkman".equals(track.getPlayer()) && !TextUtils.isEmpty(track.getTrackId())) {
            loadAlbumArtFromTrack("Walkman", track.getTrackId(), imageView);
        } else if ("Spotify".equals(track.getPlayer()) && !TextUtils.isEmpty(track.getTrackId())) {
            loadAlbumArtFromTrack("Spotify", track.getTrackId(), imageView);
        }
    }

    /**
     * Try and load albumArt for a bookmark's track.
     */
    public void loadAlbumArt(com.velnenor.lifelog.model.Track track, ImageView imageView) {
        loadAlbumArt(toTrack(track), imageView);
    }

    private void loadAlbumArtFromTrack(String player, String trackUri, ImageView imageView) {
        // A cached null shows the default album image instead of starting another load.
        if (sAlbumArtCache.containsKey(trackUri)) {
            Bitmap bitmap = sAlbumArtCache.get(trackUri);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.ic_list_default_album);
            }
        } else {
            loadBitmap(player, trackUri, imageView);
        }
    }

    private void loadBitmap(String player, String trackUri, ImageView imageView) {
        final BitmapWorkerTask task;
        // Returns false when the same player and track are already loading into this view, so no
        // second task is started.
        if (cancelPotentialWork(player, trackUri, imageView)) {
            task = new BitmapWorkerTask(mContext, imageView);
            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(mContext.getResources(), task);
            // The placeholder must be set before the task runs, because getBitmapWorkerTask finds
            // the task through the view's drawable.
            imageView.setImageDrawable(asyncDrawable);
            task.executeOnExecutor(sExecutor, player, trackUri);
        }
    }

    /**
     * Runs on the worker thread and maps an audio id to its album id, then the album id to its art
     * file path. A missing row, a null path or an undecodable file yields null.
     */
    private Bitmap getLocalContent(String id) {
        ContentResolver resolver = mContext.getContentResolver();
        String albumId = null;
        Uri uri = Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { Audio.Media.ALBUM_ID };
        String selection = BaseColumns._ID + " = ?";
        String[] selectionArgs = { id };
        try (Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int colIdx = cursor.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);
                    albumId = cursor.getString(colIdx);
                }
            }
        }
        Bitmap thumbnail = null;
        if (albumId != null) {
            uri = Audio.Albums.EXTERNAL_CONTENT_URI;
            projection = new String[] {Audio.Albums.ALBUM_ART };
            selection = BaseColumns._ID + " = ?";
            selectionArgs = new String[] { albumId };
            try (Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null)) {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int colIdx = cursor.getColumnIndexOrThrow(Audio.Albums.ALBUM_ART);
                        String path = cursor.getString(colIdx);
                        if (path != null) {
                            thumbnail = BitmapFactory.decodeFile(path);
                        }
                    }
                }
            }
        }
        return thumbnail;
    }

    /**
     * Returns true if the current download has been canceled or if there was no
     * download in progress on this image view. Returns false if the download in
     * progress deals with the same URL. The download is not stopped in that
     * case.
     *
     * @param player
     *            the player.
     * @param trackUri
     *            the track URI.
     * @param imageView
     *            the image view.
     *
     * @return true if we successfully canceled potential work, false otherwise.
     */
    private boolean cancelPotentialWork(String player, String trackUri, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            // These fields are set only in doInBackground, so a task still queued has nulls here.
            // It counts as different work and is cancelled.
            final String bitmapPlayer = bitmapWorkerTask.mPlayer;
            final String bitmapTrackUri = bitmapWorkerTask.mTrackId;
            final boolean playerNullOrDiffers = bitmapPlayer == null || !bitmapPlayer.equals(player);
            final boolean urlNullOrDiffers = bitmapTrackUri == null || !bitmapTrackUri.equals(trackUri);
            // If bitmapData is not yet set or it differs from the new data
            if (playerNullOrDiffers || urlNullOrDiffers) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the image view or an existing task was
        // cancelled
        return true;
    }

    /**
     * @param imageView
     *            The ImageView to be checked
     * @return Retrieve the currently active work task (if any) associated with
     *         this imageView. null if there is no such task
     */
    private BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * A wrapper BitmapDrawable associated with {@link BitmapWorkerTask} in
     * order to enable quick cancellation
     */
    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the drawable shown in the view does not keep a finished task alive.
         */
        private final WeakReference<BitmapWorkerTask> mBitmapWorkerRef;

        public AsyncDrawable(Resources res, BitmapWorkerTask bitmapWorkerTask) {
            // The cast selects the Bitmap constructor; the drawable is an empty placeholder that
            // only carries the task.
            super(res, (Bitmap) null);
            mBitmapWorkerRef = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return mBitmapWorkerRef.get();
        }
    }

    /**
     * Background task to download the bitmap, resize and update the image view.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private String mPlayer;
        private String mTrackId;

        private final WeakReference<ImageView> mImageViewRef;
        private final Context mContext;

        public BitmapWorkerTask(Context context, ImageView imageView) {
            mContext = context;
            // Use a WeakReference to ensure the ImageView can be garbage
            // collected
            mImageViewRef = new WeakReference<>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap tnBitmap = null;
            mPlayer = params[0];
            mTrackId = params[1];

            // Checked once before any work. Thread.interrupted also clears the flag. A cancel
            // after this point still finishes the load and fills the cache.
            if (!isCancelled() && !Thread.interrupted()) {
                // Checked again here because an earlier queued task may already have loaded the
                // same id.
                if (!sAlbumArtCache.containsKey(mTrackId)) {
                    if ("Spotify".equals(mPlayer)) {
                        tnBitmap = SpotifyUtils.getAlbumArtFromId(mContext, mTrackId);
                    } else if (mTrackId.startsWith(EXTERNAL_PROVIDER_PATH)
                            && RuntimePermissionsUtils.isAllPermissionsGranted(mContext, READ_EXTERNAL_STORAGE)) {
                        tnBitmap = getLocalContent(Uri.parse(mTrackId).getLastPathSegment());
                    }
                    if (tnBitmap != null) {
                        // Scaled to a square of this side whatever the source aspect ratio.
                        int sz = mContext.getResources()
                                .getDimensionPixelOffset(R.dimen.content_dialog_image_side);
                        // Resize the bitmap to fit the ImageView
                        tnBitmap = Bitmap.createScaledBitmap(tnBitmap, sz, sz, true);
                        // Place item to cache
                        sAlbumArtCache.put(mTrackId, tnBitmap);
                    } else {
                        // The default image is cached too, so an id without album art is not
                        // looked up again.
                        tnBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                                R.drawable.ic_list_default_album);
                        // Cache that an album-art isn't available
                        sAlbumArtCache.put(mTrackId, tnBitmap);
                    }
                } else {
                    // Return cached bitmap
                    tnBitmap = sAlbumArtCache.get(mTrackId);
                }
            }

            return tnBitmap;
        }

        // Once complete, see if imageView is still around and set
        // the bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The result is null when the task was cancelled before it started.
            if (!isCancelled() && bitmap != null) {
                final ImageView imageView = mImageViewRef.get();
                final BitmapWorkerTask bitmapWorkerTask =
                        getBitmapWorkerTask(imageView);
                // The view may have been reused for another track, or collected, which gives null
                // here. Only the task still attached to the view may set the bitmap.
                if (this == bitmapWorkerTask) {
                    imageView.setImageBitmap(bitmap);
                    imageView.postInvalidate();
                }
            }
        }
    }
}

package com.velnenor.lifelog.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioCache {

    /**
     * Purging keeps the 100 most recently modified files and deletes the rest.
     */
    private static final int MAX_NUMBER_OF_AUDIO_FILES = 100;
    private static final String AUDIO_PATH = "/audio/";
    private static final String LOG_TAG = AudioCache.class.getSimpleName();

    /**
     * Lookups and downloads run one at a time here, but cache writes run on separate threads, so a
     * request arriving before a write finishes downloads the audio again.
     */
    private static ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Retrieves the audio either from the server or the local cache depending on availability.
     *
     * @param timeStamp the timestamp for the audio bookmark in question
     * @param callback the callback which this function will send the audio data to
     */
    public static void getFromCacheOrServer(final Context context, final String timeStamp,
            final GetAudioCallback callback) {
        new AsyncTask<Void, Void, byte[]>() {

            @Override
            protected byte[] doInBackground(Void... params) {
                // The timestamp is used directly as the file name, so it must be a valid file
                // name.
                final File file = new File(getCacheDir(context) + timeStamp);
                byte[] data = null;
                if (!file.exists()) {
                    data = getAndCacheAudio(context, timeStamp);
                } else {
                    // Update modified time for the file in the cache
                    // This is used to purge the cache with LRU
                    if (!file.setLastModified(System.currentTimeMillis())) {
                        Log.e(LOG_TAG, "Could not update modified time on cached audio file");
                    }
                    // Sized from the file length; the cast assumes the file is under 2 GB.
                    data = new byte[(int) file.length()];
                    // Read the file in from the disk
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(file);
                        int offset = 0;
                        int count;
                        while (offset < data.length
                                && (count = in.read(data, offset, data.length - offset)) != -1) {
                            offset += count;
                        }
                    } catch (FileNotFoundException e) {
                        Log.e(LOG_TAG, "Exception when getting file from cache : "
                                + e.getMessage());
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Exception when getting file from cache : "
                                + e.getMessage());
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                // Unable to close file, do nothing
                            }
                        }
                    }

                }
                return data;
            }

            /**
             * Send the audio data to the thread which this task was started from
             * (should be main thread).
             */
            @Override
            protected void onPostExecute(byte[] result) {
                // Runs on the main thread; result is null when the download returned nothing.
                callback.onAudioRetrieved(result);
            }
        }.executeOnExecutor(sExecutor);
    }

    /**
     * This method will retrieve the audio and add it to the cache.
     *
     * @param context a context
     * @param timestamp the timestamp for the audio
     * @return the audio data
     */
    private static byte[] getAndCacheAudio(final Context context, final String timestamp) {
        // The directory must exist before addToCache writes into it.
        createCacheDir(context);
        final DataRetriever dr = new DataRetriever(context);
        final byte[] data = dr.getAudioForBookmark(timestamp);
        if (data != null) {
            // The writer thread gets its own copy, so changes the callback makes to the returned
            // array do not reach the file.
            final byte[] buffer = Arrays.copyOf(data, data.length);
            // Write the audio file asynchronously
            new Thread() {
                @Override
                public void run() {
                    addToCache(context, buffer, timestamp);
                    purgeCache(context);
                }
            }.start();
        }
        // Return audio data to the caller
        return data;
    }

    /**
     * Add an audio file to the cache.
     *
     * @param context a context
     * @param buffer the audio data
     * @param bookmarkTimestamp the timestamp to add
     */
    private static void addToCache(final Context context, final byte[] buffer,
            final String bookmarkTimestamp) {
        FileOutputStream out = null;

        final String cacheDir = getCacheDir(context);
        // Data goes to a temporary file and is then renamed, so a reader never finds a
        // half-written file under the timestamp name.
        final String tmpFile = cacheDir + "tmp" + Thread.currentThread().getId();
        final String fileName = cacheDir + bookmarkTimestamp;

        try {
            out = new FileOutputStream(tmpFile);
            out.write(buffer);
            final File file = new File(tmpFile);
            if (file.exists() && !file.renameTo(new File(fileName))) {
                // On failure the temporary file stays behind in the cache directory.
                Log.e(LOG_TAG, "Failed to rename file");
            }
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "Failed to create file");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to write to file");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Not possible to close file, do nothing
                }
            }
        }
    }

    /**
     * Get the cache directory.
     *
     * @param context a context
     * @return the path
     */
    private static String getCacheDir(final Context context) {
        // The trailing slash lets callers append a timestamp to get a file path.
        return context.getCacheDir() + AUDIO_PATH;
    }

    /**
     * Creates the cache dir if not already created.
     *
     * @param context a context
     */
    private static void createCacheDir(final Context context) {
        final String path = getCacheDir(context);
        final File dir = new File(path);
        // If a plain file holds this path, mkdir fails and only an error is logged.
        if (!dir.exists() || !dir.isDirectory()) {
            if (!dir.mkdir()) {
                Log.e(LOG_TAG, "Failed to create directory");
            }
        }
    }

    /**
     * Purges the audio cache if the number of audio files exceeds the MAX_NUMBER_OF_AUDIO_FILES
     * constant. The purge policy is to delete the files that were least recently modified.
     *
     * @param context a context
     */
    private static void purgeCache(final Context context) {
        final File audioCache = new File(getCacheDir(context));
        File[] files = audioCache.listFiles();
        // listFiles returns null if the directory is missing; nothing is deleted until the count
        // exceeds the limit.
        if (files != null && files.length > MAX_NUMBER_OF_AUDIO_FILES) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(final File lhs, final File rhs) {
                    // Sorts newest first, so the least recently used files end up at the tail.
                    return Long.compare(rhs.lastModified(), lhs.lastModified());
                }
            });
            // Deletes indices 100 and up; e.g. with 103 files the three oldest, at 100, 101 and
            // 102, are removed.
            for (int i = files.length - 1; i > MAX_NUMBER_OF_AUDIO_FILES - 1; i--) {
                final File file = files[i];
                if (!file.delete()) {
                    Log.e(LOG_TAG, "Could not delete cached audio file");
                }
            }
        }
    }

    /**
     * Interface that is used to send back the audio data when the audio has been retrieved.
     */
    public interface GetAudioCallback {
        /**
         * data is null when the audio could not be downloaded.
         */
        void onAudioRetrieved(byte[] data);
    }

}

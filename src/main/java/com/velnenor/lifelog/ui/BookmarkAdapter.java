/*
 * Feeds the bookmark list from lightweight metadata bookmarks added through addAll, whose order
 * fixes each row's position and id. For each row, getView shows the full bookmark from an id-keyed
 * cache if present; otherwise it blanks the row and starts a background task that loads the full
 * bookmark and the user gender. On the main thread a finished task caches the bookmark and fills
 * the row only if the recycled holder still belongs to the task's position. Pending tasks sit in a
 * bounded list, newest first, so heavy scrolling cancels the oldest loads. onMemoryTrim empties
 * the cache and bitmap handler, so rows are loaded again when next shown.
 */
package com.velnenor.lifelog.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.controller.TrimMemoryListener;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.ApplicationData;
import com.velnenor.lifelog.model.LifeBookmark;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.model.MusicData;
import com.velnenor.lifelog.model.PhysicalData;
import com.velnenor.lifelog.model.SleepData;
import com.velnenor.lifelog.model.Track;
import com.velnenor.lifelog.model.VideoGameItem;
import com.velnenor.lifelog.model.VideoGameViewData;
import com.velnenor.lifelog.model.VideoGameWeatherItem;
import com.velnenor.lifelog.model.Weather;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.utils.ResourceBitmapHandler;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;
import com.velnenor.lifelog.utils.VideoGameIcons;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * This is the adapter for the bookmark list
 */
public class BookmarkAdapter extends BaseAdapter implements ListAdapter, TrimMemoryListener {

    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * One bitmap handler is shared by every row's background view: setViewData hands it to each
     * view, and onMemoryTrim trims it.
     */
    private final ResourceBitmapHandler mResourceBitmapHandler =
            new ResourceBitmapHandler(5242880, 1048576);
    /**
     * Defines the rows: getCount, getItem and getItemId all read this list, so a position is an
     * index into it.
     */
    private final List<LifeBookmark> mBookmarkMetadataList = new ArrayList<LifeBookmark>();
    @SuppressLint("UseSparseArrays")
    private final HashMap<Long, LifeBookmark> mBookmarkCache = new HashMap<Long, LifeBookmark>();
    private FetchBookmarkTaskList mFetchBookMarkTaskList = new FetchBookmarkTaskList();
    /**
     * Starts as MALE and is replaced by the gender each successful fetch reads, so rows drawn
     * straight from the cache use the most recently fetched value.
     */
    private UserProfileContract.Gender mGender = UserProfileContract.Gender.MALE;

    private static final int MAX_APPLICATION_ICON_WIDTH = 40;
    private static final int MAX_APPLICATION_ICON_HEIGHT = 40;

    /**
     * @param inflater
     *            the {@link LayoutInflater} used to inflate the view
     * @param context
     *            the context
     */
    public BookmarkAdapter(final LayoutInflater inflater,
            final Context context) {
        mInflater = inflater;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mBookmarkMetadataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mBookmarkMetadataList.get(position);
    }

    /**
     * Gets the stored or full bookmark for the id associated with the
     * specified position in the list
     *
     * @param position
     *            The position of the item within the adapter's data set of the
     *            item whose bookmark we want
     *
     * @return Returns a stored or metadata bookmark
     */
    public LifeBookmark getBookmark(int position) {
        // The cache is checked first, so callers get the full bookmark once it has loaded and the
        // metadata one before that; position must be a valid index, as both lookups read the
        // metadata list.
        LifeBookmark fullBookmark = mBookmarkCache.get(getItemId(position));
        if (fullBookmark == null) {
            fullBookmark = mBookmarkMetadataList.get(position);
        }
        return fullBookmark;
    }

    /**
     * Get the bookmark id associated with the specified position in the list.
     *
     * @param position
     *            The position of the item within the adapter's data set whose
     *            row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        // The cache is keyed by this value, so the id stored with put must be widened the same way
        // for lookups to match.
        return mBookmarkMetadataList.get(position).getId();
    }

    @Override
    public View getView(final int position,
            final View convertView, final ViewGroup parent) {
        final ViewHolder viewHolder;
        final View retVal;
        // A new row inflates the layout and keeps its child views in a ViewHolder tag, so recycled
        // rows skip the findViewById calls.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            retVal = mInflater.inflate(R.layout.bookmark_list_item, parent, false);
            viewHolder.date = (TextView) retVal.findViewById(R.id.bookmark_date);
            viewHolder.activityOne = (TextView) retVal.findViewById(R.id.bookmark_activity_one);
            viewHolder.activityOneIcon =
                    (ImageView) retVal.findViewById(R.id.bookmark_activity_one_icon);
            viewHolder.activityTwo = (TextView) retVal.findViewById(R.id.bookmark_activity_two);
            viewHolder.activityTwoIcon =
                    (ImageView) retVal.findViewById(R.id.bookmark_activity_two_icon);
            viewHolder.location = (TextView) retVal.findViewById(R.id.bookmark_location);
            viewHolder.weatherinfo = (TextView) retVal.findViewById(R.id.bookmark_weather_info);
            viewHolder.comment = (TextView) retVal.findViewById(R.id.bookmark_comment);
            viewHolder.bg = (BookmarkVideoGameView) retVal.findViewById(R.id.bookmark_background_view);
            viewHolder.activities = (LinearLayout) retVal.findViewById(R.id.bookmark_activities);
            viewHolder.audio = (LinearLayout) retVal.findViewById(R.id.bookmark_activity_audio_indicator);

            retVal.setTag(viewHolder);
        } else {
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            viewHolder = holder;
            retVal = convertView;
        }
        if (position < mBookmarkMetadataList.size()) {
            // if data exists for given row: set data
            final long id = getItemId(position);
            final LifeBookmark fullBookmark = mBookmarkCache.get(id);
            if (fullBookmark != null) {
                setViewData(viewHolder, fullBookmark, mGender);
            } else {
                // Blanking first stops a recycled row from showing the previous bookmark while the
                // full one loads.
                viewHolder.resetViewData();
                LifeBookmark metadataBookmark = mBookmarkMetadataList.get(position);
                fetchData(position, viewHolder, metadataBookmark);
            }
        }
        return retVal;
    }

    /**
     * Clears the current list of items.
     */
    public void clear() {
        // Only the metadata list is emptied and no change is notified; callers normally follow
        // with addAll, which notifies.
        mBookmarkMetadataList.clear();
    }

    /**
     * Add a list of bookmark to the list. Once all the items have been added a
     * repaint is done.
     *
     * @param bookmarks
     *            the bookmarks to add to the list
     */
    public void addAll(final List<LifeBookmark> bookmarks) {
        mBookmarkMetadataList.addAll(bookmarks);
        notifyDataSetChanged();
    }

    /**
     * Cancels all running tasks
     */
    public void stop() {
        mFetchBookMarkTaskList.stop();
    }

    private void fetchData(int position, ViewHolder viewHolder, LifeBookmark metadataBookmark) {
        // Stamps the holder with the row it now serves; the task compares this with its own
        // position to detect recycling. Example: a holder fetching row 3 is reused for row 12, so
        // its position becomes 12 and the row-3 result is only cached.
        viewHolder.position = position;
        FetchBookmarkTask task = new FetchBookmarkTask(position, viewHolder);
        mFetchBookMarkTaskList.add(task);
        // The thread pool executor lets several rows load in parallel instead of one after another
        // on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, metadataBookmark.getId());
    }

    private void setViewData(final ViewHolder viewHolder, final LifeBookmark fullBookmark, UserProfileContract.Gender gender) {
        final TextView date = viewHolder.date;
        final TextView activityOne = viewHolder.activityOne;
        final ImageView activityOneIcon = viewHolder.activityOneIcon;
        final TextView activityTwo = viewHolder.activityTwo;
        final ImageView activityTwoIcon = viewHolder.activityTwoIcon;
        final TextView location = viewHolder.location;
        final TextView weatherinfo = viewHolder.weatherinfo;
        final TextView comment = viewHolder.comment;
        final BookmarkVideoGameView bg = viewHolder.bg;
        int iconCount = 0;
        final List<ApplicationData> appList = fullBookmark.getApplicationData();

        // reset data to avoid old data being seen
        viewHolder.resetViewData();

        // date text
        String displayDate = TimeUtils.getDisplayDateAndTime(fullBookmark.getTimestampLong());
        date.setText(displayDate);

        // An audio bookmark shows the audio indicator instead of the two activity slots.
        if (fullBookmark.hasAudio()) {
            viewHolder.activities.setVisibility(View.GONE);
            viewHolder.audio.setVisibility(View.VISIBLE);
        } else {
            // A music track, when present, takes slot one, leaving one slot for an application.
            Track latestTrack = fullBookmark.getTrack();
            if (latestTrack != null) {
                activityOne.setText(latestTrack.getTitle() + " - " + latestTrack.getArtist());
                activityOneIcon.setImageResource(R.drawable.header_act_music_cropped);
                iconCount++;
            }
            // Stops once both slots are used. Example: with a track, iconCount is 1, so the first
            // qualifying application fills slot two and the loop ends; without one, two
            // applications fill both slots.
            for (int i = 0; !fullBookmark.hasAudio() && iconCount < 2 && i < appList.size(); i++) {
                final ApplicationData appdata = appList.get(i);
                final String label = appdata.getAppName();
                final ActivityType type = appdata.getType();
                // Applications with no label, no type or type OTHER are skipped without using a
                // slot.
                if (!TextUtils.isEmpty(label) && type != null
                        && !type.equals(ActivityType.OTHER)) {
                    ImageView icon = null;
                    TextView text = null;
                    if (iconCount == 0) {
                        icon = activityOneIcon;
                        text = activityOne;
                    } else if (iconCount == 1) {
                        icon = activityTwoIcon;
                        text = activityTwo;
                    }
                    if (icon != null && text != null) {
                        text.setText(label);
                        String logoUri = appdata.getIconUri();
                        if (!TextUtils.isEmpty(logoUri)) {
                            // Picasso loads the icon asynchronously at 40 by 40; resetViewData
                            // cancels the request, so a late load does not land in a recycled row.
                            Picasso.with(mContext)
                                    .load(logoUri)
                                    .resize(MAX_APPLICATION_ICON_WIDTH,
                                            MAX_APPLICATION_ICON_HEIGHT)
                                    .into(icon);
                        } else {
                            icon.setImageResource(R.drawable.act_others);
                        }
                        iconCount++;
                    } else {
                        // All icons and text are used
                        break;
                    }
                }
            }
        }

        // set location name
        final MoveLocation loc = fullBookmark.getLocation();
        if (loc != null) {
            String locName = loc.getName();
            if (!TextUtils.isEmpty(locName)) {
                location.setText(locName);
                location.setVisibility(View.VISIBLE);
            }
        }
        // set comment
        String bookmarkComment = fullBookmark.getComment();
        if (!TextUtils.isEmpty(bookmarkComment)) {
            comment.setText(bookmarkComment);
        }

        // set video game background view content
        bg.setResourceBitmapHandler(mResourceBitmapHandler);
        // The background data spans the calendar day of the bookmark, from start to end of that
        // day.
        Pair<Long, Long> startEndOfDay = TimeUtils.getStartEndOfDay(fullBookmark.getTimestampLong());
        VideoGameViewData bgViewData = new VideoGameViewData(
                startEndOfDay.first.longValue(), startEndOfDay.second.longValue());
        List<VideoGameItem> items = parseBookmarkData(fullBookmark);
        bgViewData.addItems(items);

        // get weather data
        Weather weather = fullBookmark.getWeather();
        if (weather != null) {
            String weatherInfo;
            // Only an exact match with Locale.US gets Fahrenheit; every other default locale gets
            // Celsius.
            if (Locale.getDefault().equals(Locale.US)) {
                weatherInfo = weather.getTemperatureInFahrenheit();
            } else {
                weatherInfo = weather.getTemperatureInCelsius();
            }
            // The weather item is drawn only when a temperature string exists, so the text and the
            // background stay in step.
            if (weatherInfo != null) {
                weatherinfo.setText(weatherInfo);
                bgViewData.addWeatherItem(parseWeather(weather));
            }
        }
        // The bookmark time becomes the view's current time; the layout request makes onLayout
        // recompute the view's time window and sunrise and sunset from it.
        bg.setData(bgViewData, fullBookmark.getTimestampLong(), loc, gender);
        bg.requestLayout();
    }

    /**
     * Transforms the activities, music, physical and sleep data out of the {@link LifeBookmark}
     * into a list of {@link VideoGameItem}s
     *
     * @param bookmark The bookmark
     *
     * @return A list of VideoGameItems
     */
    private List<VideoGameItem> parseBookmarkData(final LifeBookmark bookmark) {
        // Items are built in this order: applications, music, physical, sleep. Applications and
        // physical data are left out when their type is null or OTHER; music and sleep entries are
        // always added with their fixed types.
        List<VideoGameItem> items = new ArrayList<VideoGameItem>();
        ActivityType type;

        List<ApplicationData> appData = bookmark.getApplicationData();
        for (ApplicationData appItem : appData) {
            type = appItem.getType();
            if (type != null && !type.equals(ActivityType.OTHER)) {
                items.add(new VideoGameItem(type,
                        appItem.getStartTimeLong(),
                        appItem.getEndTimeLong(),
                        null,
                        appItem.getMinWidth(),
                        appItem.getMaxWidth(),
                        appItem.getServerId(), 0));
            }
        }
        List<MusicData> musicDataList = bookmark.getMusicData();
        for (MusicData musicData : musicDataList) {
            items.add(new VideoGameItem(ActivityType.MUSIC,
                    musicData.getStartTimeLong(),
                    musicData.getEndTimeLong(),
                    null,
                    musicData.getMinWidth(),
                    musicData.getMaxWidth(),
                    musicData.getServerId(), 0));
        }
        PhysicalData physicalData = bookmark.getPhysicalData();
        if (physicalData != null) {
            type = physicalData.getType();
            if (type != null && !type.equals(ActivityType.OTHER)) {
                items.add(new VideoGameItem(type,
                        physicalData.getStartTimeLong(),
                        physicalData.getEndTimeLong(),
                        null,
                        physicalData.getMinWidth(),
                        physicalData.getMaxWidth(),
                        physicalData.getServerId(), 0));
            }
        }
        SleepData sleepData = bookmark.getSleepData();
        if (sleepData != null) {
            items.add(new VideoGameItem(ActivityType.SLEEP,
                    sleepData.getStartTimeLong(),
                    sleepData.getEndTimeLong(),
                    null,
                    sleepData.getMinWidth(),
                    sleepData.getMaxWidth(),
                    sleepData.getServerId(), 0));
        }
        return items;
    }

    /**
     * Create a {@link VideoGameWeatherItem} from a {@link Weather}
     *
     * @param weather
     *            The weather object
     *
     * @return A VideoGameWeatherItem
     */
    private VideoGameWeatherItem parseWeather(final Weather weather) {
        // The icon comes from the rain and snow levels; cloud level, step size and link pass
        // through unchanged.
        VideoGameWeatherItem item = new VideoGameWeatherItem(VideoGameIcons.getWeatherIcon(
                weather.getRainLevel(), weather.getSnowLevel()), weather.getStartTimeLong(),
                weather.getEndTimeLong(), weather.getCloudLevel(),
                weather.getWeatherStepSize(), weather.getMobileLink());
        return item;
    }

    @Override
    public void onMemoryTrim() {
        // Cached bookmarks are dropped along with bitmaps, so visible rows fetch their data again
        // the next time getView runs for them.
        mResourceBitmapHandler.trim();
        mBookmarkCache.clear();
    }

    private static class ViewHolder {
        BookmarkVideoGameView bg;
        TextView date;
        TextView activityOne;
        TextView activityTwo;
        TextView comment;
        ImageView activityOneIcon;
        ImageView activityTwoIcon;
        TextView location;
        TextView weatherinfo;
        LinearLayout activities;
        LinearLayout audio;
        /**
         * -1 means the holder awaits no fetch; resetViewData restores it and fetchData sets the
         * row index.
         */
        int position = -1;

        private void resetViewData() {
            this.date.setText("");
            this.activityOne.setText("");
            Picasso.with(this.activityOneIcon.getContext()).cancelRequest(this.activityOneIcon);
            this.activityOneIcon.setImageBitmap(null);
            this.activityTwo.setText("");
            Picasso.with(this.activityTwoIcon.getContext()).cancelRequest(this.activityTwoIcon);
            this.activityTwoIcon.setImageBitmap(null);
            this.location.setText("");
            this.weatherinfo.setText("");
            this.comment.setText("");
            this.bg.clearData();
            this.activities.setVisibility(View.VISIBLE);
            this.audio.setVisibility(View.GONE);
            this.position = -1;
        }
    }

    /**
     * Loads one full bookmark off the main thread and applies it to its holder back on the main
     * thread, keyed by the position it was started for.
     */
    private class FetchBookmarkTask extends AsyncTask<Integer, Void, LifeBookmark> {
        private final ViewHolder mViewHolder;
        private final int mPosition;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes values written in
         * the background visible to onPostExecute.
         */
        private UserProfileContract.Gender mTaskGender;

        private FetchBookmarkTask(int position, ViewHolder viewHolder) {
            mPosition = position;
            mViewHolder = viewHolder;
        }

        @Override
        protected LifeBookmark doInBackground(Integer... params) {
            LifeBookmark bookmark = null;
            int id = params[0];
            // A task cancelled before it starts, or given id -1, returns null, so nothing is
            // applied or cached.
            if (!isCancelled() && id != -1) {
                ContentHandler handler = new ContentHandler(mContext);
                bookmark = handler.getBookmark(id, false);
                mTaskGender = UserSharedPreferencesHelper.getUserGender(mContext);
            }
            return bookmark;
        }

        @Override
        protected void onPostExecute(LifeBookmark fullBookmark) {
            // A null bookmark or gender skips everything below, including removal from the task
            // list. A cancelled task never reaches this method, because AsyncTask calls
            // onCancelled instead.
            if (fullBookmark != null && mTaskGender != null) {
                // The gender is stored adapter-wide so later rows filled from the cache use it
                // too.
                mGender = mTaskGender;
                // Rows whose holder was reset or reused since the fetch began are skipped; the
                // result is still cached for when that row is next shown.
                if (mViewHolder.position == mPosition) {
                    setViewData(mViewHolder, fullBookmark, mGender);
                }
                // Store data view cache
                mBookmarkCache.put((long) fullBookmark.getId(), fullBookmark);
                mFetchBookMarkTaskList.remove(this);
            }
        }
    }

    private static class FetchBookmarkTaskList {

        /**
         * At most ten fetches stay tracked; older ones are cancelled.
         */
        private static final int MAX_SIZE = 10;
        private final LinkedList<FetchBookmarkTask> mTasks = new LinkedList<FetchBookmarkTask>();

        private void add(FetchBookmarkTask task) {
            // Newest first, so removeLast drops the oldest request, usually for a row already
            // scrolled away. cancel(true) also interrupts its background work if it is running.
            mTasks.addFirst(task);
            while (mTasks.size() > MAX_SIZE) {
                FetchBookmarkTask lastTask = mTasks.removeLast();
                lastTask.cancel(true);
            }
        }

        private void stop() {
            for (FetchBookmarkTask task : mTasks) {
                // cancel(false) lets running background loads finish but still blocks
                // onPostExecute, so no row or cache changes afterwards. Tasks stay in the list.
                task.cancel(false);
            }
        }

        private void remove(FetchBookmarkTask task) {
            // Called after a successful result, so finished tasks no longer count toward the
            // limit.
            mTasks.remove(task);
        }
    }
}

/*
 * Shows a title-less dialog summarizing one activity segment. newInstance stores the segment, and
 * onCreateDialog inflates the layout and passes the segment's records to setupAdapter, which fills
 * the header, time range, buttons, metric views, a track or app list, a share intent and a
 * location map. getData condenses the records into a ContentDialogData holder whose fields depend
 * on the activity type, and getStartAndEndTime gives the span that is shown and shared. Button
 * handlers open the graph, edit, share and locations screens or delete the activity, reporting
 * analytics events. A sleep edit goes to ManualSleepActivity for a result, and onActivityResult
 * then replaces or deletes that activity on the server in the background before dismissing.
 */
package com.velnenor.lifelog.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.logger.model.Track;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.DateAndTime;
import com.velnenor.lifelog.model.HeartRateStats;
import com.velnenor.lifelog.service.DataRetriever;
import com.velnenor.lifelog.ui.graph.GraphActivity;
import com.velnenor.lifelog.ui.graph.addedit.ManualSleepActivity;
import com.velnenor.lifelog.ui.location.LocationsActivity;
import com.velnenor.lifelog.ui.location.MapHandler;
import com.velnenor.lifelog.ui.share.ShareActivity;
import com.velnenor.lifelog.utils.InstanceCounter;
import com.velnenor.lifelog.utils.MusicInfoRetriever;
import com.velnenor.lifelog.utils.NotificationUtils;
import com.velnenor.lifelog.utils.PaceUtil;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.TextViewUtils;
import com.velnenor.lifelog.utils.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContentDialog extends DialogFragment {

    /**
     * Request code sent with the ManualSleepActivity launch and matched in onActivityResult to
     * pick out its result.
     */
    private static final int ADD_MANUAL_ACTIVITY_REQUEST_CODE = 23;

    /**
     * Raw records of the segment; setupButtons also reads them, and their first element backs the
     * edit and delete actions.
     */
    private List<ActivityData> mActivityData;
    private View mRootView;
    /**
     * Built in setupAdapter for shareable types and started by the share button, which stays
     * disabled until it exists.
     */
    private Intent mShareIntent;
    /**
     * Assigned in setupButtons only for shareable types; setupAdapter enables it after the share
     * intent is built, so setupButtons must run first.
     */
    private ImageButton mShareButton;
    private boolean mImperialUnits = false;
    private ActivityType mActivityType;
    private ActivitySegment mItem;
    /**
     * Server id of the first record of a sleep segment, saved when its edit button is clicked and
     * used in onActivityResult to replace or delete that activity.
     */
    private String mEditedActivityId;

    /**
     * Copies the segment, its type and its records into fields rather than an arguments bundle, so
     * these values exist only on the instance created here.
     */
    public static ContentDialog newInstance(ActivitySegment item, boolean imperialUnits) {
        ContentDialog frag = new ContentDialog();
        frag.mItem = item;
        frag.mActivityType = item.getActivityType();
        frag.mActivityData = item.getActivityDatas();
        frag.mImperialUnits = imperialUnits;
        return frag;
    }

    /**
     * Each of the three views is revealed only for a positive total, so zero steps, distance or
     * calories leave their views at the layout's own visibility.
     */
    private void setUpPhysicalActivity(View v, ContentDialogData data) {
        if (data.steps > 0) {
            setupStepsView(v, data);
        }
        if (data.distance > 0) {
            setupDistanceView(v, data);
        }
        if (data.calories > 0) {
            setUpCaloriesView(v, data, false);
        }
    }

    /**
     * Splits the formatted distance at spaces and puts the first part in the value view and the
     * second in the unit view, so the helper's text must hold a number, a space and a unit; for
     * example "3.2 km" gives "3.2" and "km".
     */
    private void setupDistanceView(final View v, ContentDialogData data) {
        v.findViewById(R.id.distance_view).setVisibility(View.VISIBLE);
        TextView distanceView = (TextView) v.findViewById(R.id.distance_value);
        String[] distanceAndUnit = PresentationHelper
                .getDistanceWithUnit(getResources(), data.distance, mImperialUnits).split(" ");
        distanceView.setText(distanceAndUnit[0]);

        TextView distanceUnitView = (TextView) v.findViewById(R.id.distance_unit);
        distanceUnitView.setText(distanceAndUnit[1]);
    }

    /**
     * Shows the heart-rate row only when the average exceeds -1; the maximum and minimum are
     * written without their own check.
     */
    private void setUpHeartRate(View v, ContentDialogData data) {
        if (data.average_hr_value > -1) {
            LinearLayout linearLayout = ((LinearLayout) v.findViewById(R.id.activity_heartrate));
            linearLayout.setVisibility(View.VISIBLE);

            TextView averageValue = (TextView) v.findViewById(R.id.average_hr_value);
            averageValue.setText(String.valueOf(data.average_hr_value));

            TextView maximumValue = (TextView) v.findViewById(R.id.high_hr_value);
            maximumValue.setText(String.valueOf(data.high_hr_value));

            TextView minimumValue = (TextView) v.findViewById(R.id.low_hr_value);
            minimumValue.setText(String.valueOf(data.low_hr_value));
        }
    }

    /**
     * Writes the summed step count and reveals its row.
     */
    private void setupStepsView(final View v, ContentDialogData data) {
        TextView stepsView = (TextView) v.findViewById(R.id.step_count_value);
        stepsView.setText(String.valueOf(data.steps));
        v.findViewById(R.id.step_count_view).setVisibility(View.VISIBLE);

        // If running activity, change icon within the step_count_view
        if(mActivityType.equals(ActivityType.RUNNING)) {
            ImageView stepImageView = (ImageView) v.findViewById(R.id.steps_icon);
            stepImageView.setImageResource(R.drawable.ic_list_running);
        }
    }

    /**
     * Rounds calories to the nearest whole number before formatting, so 123.6 shows as "124"; the
     * large text style applies only when requested, which the call in setUpPhysicalActivity does
     * not do.
     */
    private void setUpCaloriesView(final View v, ContentDialogData data, boolean setAsLargeStyle) {
        TextView caloriesView = (TextView) v.findViewById(R.id.calorie_count_value);

        if (setAsLargeStyle) {
            TextViewUtils.setTextAppearance(caloriesView, android.R.style.TextAppearance_DeviceDefault_Large);
        }

        String strCalories = String.format(Locale.getDefault(), "%d", Math.round(data.calories));
        caloriesView.setText(strCalories);

        v.findViewById(R.id.calorie_count_view).setVisibility(View.VISIBLE);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the dialog takes it as its whole content view;
        // setupAdapter and onActivityResult later find views through mRootView.
        mRootView = getActivity().getLayoutInflater().inflate(R.layout.contentdialog, null);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mRootView);
        // Content is filled once, here at creation; an empty record list leaves the layout
        // unfilled.
        setupAdapter(mRootView, mActivityData);

        return dialog;
    }

    @Override
    public void onDestroy() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // MapHandler places the map fragment in the host activity's fragment manager under
            // this id, so it is removed here so it does not outlive the dialog;
            // commitAllowingStateLoss lets the removal go through even after state was saved. When
            // the activity is finishing the removal is skipped.
            MapFragment fm = (MapFragment) getFragmentManager().findFragmentById(R.id.content_dialog_map);
            if (fm != null) {
                getFragmentManager().beginTransaction().remove(fm).commitAllowingStateLoss();
            }
        }
        super.onDestroy();
    }

    private void setupAdapter(View v, List<ActivityData> activityData) {
        // This early return also protects setupButtons, which reads the first record and needs a
        // non-empty list.
        if (activityData == null || activityData.isEmpty()) {
            return;
        }
        RelativeLayout headerLayout = (RelativeLayout) v.findViewById(R.id.header_bg);
        headerLayout.setBackgroundColor(mActivityType.getPrimaryColor());

        Pair<Long, Long> startAndEndTime = getStartAndEndTime(activityData);
        // Duration is the full span in milliseconds, for example 9:00 to 10:30 gives 5,400,000,
        // while the time label below clips the end to now.
        long duration = Math.round((double) (startAndEndTime.second - startAndEndTime.first));
        String dateString = TimeUtils.getDisplayDate(startAndEndTime.first);

        setupTitle(v);
        // Clipping the end to the current time keeps a segment whose end lies ahead from showing a
        // later time; a span ending at 14:00 viewed at 13:20 reads up to 13:20.
        setupTime(v, startAndEndTime.first, Math.min(System.currentTimeMillis(), startAndEndTime.second));
        // Must run before the share block below, since it assigns and disables mShareButton, which
        // is enabled there.
        setupButtons(v, mActivityType, startAndEndTime.first);

        final ProgressBar pb = (ProgressBar) v.findViewById(R.id.content_progressbar);
        // Visible while the content is assembled and hidden at the end of this block.
        pb.setVisibility(View.VISIBLE);

        final Activity activity = getActivity();
        ContentDialogData data = getData(activityData, mActivityType, activity.getApplicationContext(), mItem.getHeartRateStats());
        if (data != null) {

            // The list gets rows only when images, titles and texts all exist with equal lengths;
            // types that fill none of them keep the length at zero.
            int contentLength = 0;
            if (data.images != null && data.titles != null && data.texts != null &&
                    data.images.length == data.titles.length && data.images.length == data.texts.length) {
                contentLength = data.images.length;
            }

            // Step, distance and calorie views are used for the physical category and for
            // bicycles, while heart rate covers physical and vehicle types.
            if (ActivityType.Category.PHYSICAL.equals(mActivityType.getCategory()) || ActivityType.BICYCLE.equals(mActivityType)) {
                setUpPhysicalActivity(v, data);
            }

            if (ActivityType.Category.PHYSICAL.equals(mActivityType.getCategory()) ||
                    ActivityType.Category.VEHICLE.equals(mActivityType.getCategory())) {
                setUpHeartRate(v, data);
            }

            List<ContentAdapter.Item> items = new ArrayList<>();

            for (int i = 0; i < contentLength; i++) {
                // The tracks array is read at the same position; getData sizes it to match the
                // other arrays in both the music and application cases.
                items.add(new ContentAdapter.Item(data.images[i], data.titles[i], data.texts[i], data.imageType, data.tracks[i]));
            }

            if (!items.isEmpty()) {
                // getData sets imageType 1 for music tracks and 2 for applications, so the first
                // item's type tells which kind of list this is.
                if (ActivityType.MUSIC.equals(mActivityType) && items.get(0).mType == 1) {
                    // the type is of tracks
                    MusicInfoRetriever.orderItemsByPlayerAndAddHeaders(items);
                }

                final ContentAdapter adapter = new ContentAdapter(activity, items);
                final ListView listView = (ListView) mRootView.findViewById(R.id.list_view);

                listView.setAdapter(adapter);

                // Set up list view click actions
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // Every row passes its track to the playback helper; rows built from
                        // applications carry a null track.
                        ContentAdapter.Item item = adapter.getItem(position);
                        MusicInfoRetriever.startPlaybackActivity(activity, item.mTrack);

                    }
                });
                listView.setVisibility(View.VISIBLE);
            }
            // Prepare share intent
            if (ActivityType.isShareableActivityType(mActivityType)) {

                // The builder gets the segment's date, rounded calories, distance, pace, steps and
                // full duration; sleep adds its phases below.
                ShareActivity.IntentBuilder builder = new ShareActivity.IntentBuilder(
                        activity.getApplicationContext(), mActivityType, mImperialUnits);
                builder.setDateString(dateString)
                        .setActiveCalories(Math.round(data.calories))
                        .setDistance(data.distance)
                        .setPace(data.pace)
                        .setSteps(data.steps)
                        .setDuration(duration);

                switch (mActivityType) {
                    case SLEEP:
                        // Minutes become milliseconds by multiplying by 60000, so 90 minutes of
                        // deep sleep become 5,400,000.
                        builder.setDeepSleep(data.deepSleepMinutes * 60000L)
                                .setLightSleep(data.lightSleepMinutes * 60000L)
                                .setTotalSleep(data.totalSleepMinutes * 60000L);
                        // The edit button is offered only when a total is known but no deep or
                        // light phase is, for example a total of 420 minutes with both phases at
                        // zero.
                        if (data.lightSleepMinutes == 0 && data.deepSleepMinutes == 0 && data.totalSleepMinutes > 0) {
                            ImageButton editBtn = (ImageButton) v.findViewById(R.id.content_edit);
                            editBtn.setVisibility(View.VISIBLE);
                            editBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    Pair<Long, Long> times = getStartAndEndTime(activityData);
                                    Calendar c = Calendar.getInstance();
                                    // Disabling the edit button and showing the spinner keep it
                                    // from being pressed again until onActivityResult restores
                                    // both.
                                    v.findViewById(R.id.content_edit).setEnabled(false);
                                    pb.setVisibility(View.VISIBLE);

                                    // Each end is broken into year, month, day, hour and minute
                                    // from the default calendar, dropping seconds; Calendar months
                                    // start at zero and are passed on as they are.
                                    c.setTimeInMillis(times.first);
                                    DateAndTime fromTime = new DateAndTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                                            c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                                            c.get(Calendar.MINUTE));

                                    c.setTimeInMillis(times.second);
                                    DateAndTime toTime = new DateAndTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                                            c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                                            c.get(Calendar.MINUTE));
                                    // Kept in a field so onActivityResult, which receives only the
                                    // result intent, knows which server activity to change.
                                    mEditedActivityId = activityData.get(0).getServerId();

                                    Context context = getActivity().getApplicationContext();
                                    Intent intent = ManualSleepActivity.createIntentForEditingWithDelete(context, fromTime, toTime);
                                    // Started from the fragment so the result comes back to this
                                    // fragment's onActivityResult with this request code.
                                    startActivityForResult(intent, ADD_MANUAL_ACTIVITY_REQUEST_CODE);
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
                // The intent exists only from this point on, which is why the share button is
                // enabled only here.
                mShareIntent = builder.build();
                mShareButton.setEnabled(true);
            }

            // The map is built only when the segment has locations; a click on it opens the
            // locations screen at the segment's start time.
            if (!mItem.getLocations().isEmpty()) {
                int latLngPadding = activity.getResources().getDimensionPixelSize(R.dimen.latlng_bounds_padding_content_dialog);
                // The map fragment goes into the content_dialog_map container through the host
                // fragment manager, which is what onDestroy later removes.
                MapHandler map = new MapHandler(activity, getFragmentManager(), null, R.id.content_dialog_map, 0, latLngPadding,
                        new MapHandler.MapClickListener() {
                            @Override
                            public void onMapClicked() {
                                openLocationsActivity(mItem.getFromTime());
                            }
                        }, true, false);
                map.addItem(mItem);
                FrameLayout mapHolder = (FrameLayout) mRootView.findViewById(R.id.content_dialog_map_holder);
                mapHolder.setVisibility(View.VISIBLE);
            }
            pb.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the intent on the application context with the new-task flag, passes the timestamp
     * under "extra_timestamp", then reports the map click to analytics.
     */
    private void openLocationsActivity(long timestamp) {
        Context applicationContext = getActivity().getApplicationContext();
        Intent intent = new Intent(applicationContext, LocationsActivity.class);
        intent.putExtra("extra_timestamp", timestamp);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Event event = EventFactory.createEvent(EventCategory.INTERACTABLE, EventAction.CLICK, EventLabel.MAP_VIEW_FROM_CONTENT_DIALOG);
        Analytics.createBuilder(AnalyticService.GOOGLE).setAccountType(AccountType.CLIENT).addUserEvent(event).reportEvents();
    }


    /**
     * Decides which header buttons show: details for detail-view types, share for shareable types,
     * and edit or delete only for segments starting at or after
     * TimeUtils.getFirstTimeForEditing(). Edit takes precedence over delete, so at most one of the
     * two appears.
     */
    private void setupButtons(final View v, final ActivityType activityType, final long startTime) {
        boolean displayDetails = ActivityType.isDetailViewActivityType(mActivityType);
        boolean displayEdit = false, displayDelete = false;
        long firstTimeForEditing = TimeUtils.getFirstTimeForEditing();

        if (startTime >= firstTimeForEditing) {
            displayEdit = ActivityType.isEditableActivityType(mActivityType);
            displayDelete = ActivityType.isDeletableActivityType(mActivityType);
        }
        boolean displayShare = ActivityType.isShareableActivityType(mActivityType);

        // Edit and delete act on the first record only; the empty check in setupAdapter ensures it
        // exists.
        final ActivityData activityData = mActivityData.get(0);
        if (displayDetails) {
            ImageView detailsButton = (ImageView) v.findViewById(R.id.content_details);
            detailsButton.setVisibility(View.VISIBLE);
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // GraphActivity gets the segment start and the type id, and the dialog closes
                    // after the analytics event.
                    Intent intent = new Intent(getActivity().getApplicationContext(), GraphActivity.class);
                    intent.putExtra("timestamp", startTime);
                    intent.putExtra("data_type_extra", activityType.getType());
                    startActivity(intent);
                    Event event = EventFactory.createEvent(EventCategory.TILES, EventAction.CLICK, activityType.getType());
                    Analytics.createBuilder(AnalyticService.GOOGLE).setAccountType(AccountType.CLIENT).addUserEvent(event).reportEvents();
                    dismiss();
                }
            });
        }

        if (displayShare) {
            mShareButton = (ImageButton) v.findViewById(R.id.content_share);
            mShareButton.setVisibility(View.VISIBLE);
            // Stays disabled until setupAdapter has built mShareIntent.
            mShareButton.setEnabled(false);
            mShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(mShareIntent);
                    Event event = EventFactory.createEvent(EventCategory.SHARING, EventAction.CLICK,
                            EventLabel.SOCIAL_SHARING_BUTTON, mActivityType.name());
                    Analytics.createBuilder(AnalyticService.GOOGLE).setAccountType(AccountType.CLIENT).addUserEvent(event).reportEvents();
                }
            });
        }
        if (displayEdit) {
            ImageButton edit = (ImageButton) v.findViewById(R.id.content_edit);
            edit.setVisibility(View.VISIBLE);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleEdit(activityData);
                }
            });
        } else if (displayDelete) {
            ImageButton delete = (ImageButton) v.findViewById(R.id.content_delete);
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDelete(activityData);
                }
            });
        }
    }

    /**
     * Reports the click at once but deletes only when the positive button of the confirmation is
     * pressed; the delete event then goes to all analytics services and the dialog closes.
     */
    private void handleDelete(final ActivityData activityData) {
        Event event = EventFactory.createEvent(EventCategory.INTERACTABLE, EventAction.CLICK,
                EventLabel.DELETE_ACTIVITY_BUTTON);
        Analytics.createBuilder(AnalyticService.GOOGLE).setAccountType(AccountType.CLIENT).addUserEvent(event).reportEvents();
        showDeleteConfirmationDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DataRetriever(getActivity().getApplicationContext()).deleteActivity(activityData.getServerId());
                Event event = EventFactory.createEvent(EventCategory.ACTIVITIES, EventAction.DELETE,
                        mActivityType.getType());
                Analytics.createBuilder(AnalyticService.ALL).setAccountType(AccountType.CLIENT).addUserEvent(event).reportEvents();
                dismiss();
            }
        });
    }

    /**
     * Wraps the single record in an ArrayList, which is Serializable, so it can travel as the
     * "activity_data_list" extra next to the type id; the dialog then closes.
     */
    private void handleEdit(ActivityData activityData) {
        Intent intent = new Intent(getActivity().getApplicationContext(), ActivityEditActivity.class);
        intent.putExtra("activity_type", mActivityType.getType());
        List<ActivityData> activityDataList = new ArrayList<>();
        activityDataList.add(activityData);
        intent.putExtra("activity_data_list", (Serializable) activityDataList);
        startActivity(intent);
        Event event = EventFactory.createEvent(EventCategory.INTERACTABLE, EventAction.CLICK,
                EventLabel.EDIT_ACTIVITY_BUTTON);
        Analytics.createBuilder(AnalyticService.ALL).setAccountType(AccountType.CLIENT).addUserEvent(event).reportEvents();
        dismiss();
    }

    /**
     * The negative button has no listener, so cancelling just closes the confirmation and leaves
     * the record in place.
     */
    private void showDeleteConfirmationDialog(DialogInterface.OnClickListener positiveListener) {
        AlertDialog deleteDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_activity_title)
                .setMessage(R.string.delete_activity_details)
                .setPositiveButton(R.string.bookmark_delete_button, positiveListener)
                .setNegativeButton(R.string.cancel_button, null)
                .create();

        deleteDialog.show();
    }

    /**
     * Shows the start date and a 24-hour range such as "08:05 - 09:40", both in the type's primary
     * color, with hours and minutes zero-padded by the format.
     */
    private void setupTime(View v, long startTime, long endTime) {
        TextView dateView = (TextView) v.findViewById(R.id.content_date);
        dateView.setTextColor(mActivityType.getPrimaryColor());
        dateView.setText(TimeUtils.getDisplayDate(startTime));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);

        StringBuilder builder = new StringBuilder(String.format(Locale.getDefault(), "%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

        calendar.setTimeInMillis(endTime);
        builder.append(" - ").append(String.format(Locale.getDefault(), "%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

        TextView timeView = (TextView) v.findViewById(R.id.content_time);
        timeView.setTextColor(mActivityType.getPrimaryColor());
        timeView.setText(builder.toString());
    }

    private void setupTitle(View v) {
        TextView titleView = (TextView) v.findViewById(R.id.content_title);
        titleView.setText(mActivityType.getTitleResId());
    }

    /**
     * Builds the holder by type: music collects tracks, application types group usage per package,
     * walking and running sum steps, calories, distance and a pace, bicycle and transportation sum
     * the same without pace, idle sums steps and calories, and sleep sums three minute counts.
     * Heart-rate stats are copied for every type. The physical and sleep branches cast every
     * record, so the list must hold only the matching subclass.
     */
    private static ContentDialogData getData(List<ActivityData> activityDataList, final ActivityType activityType, Context context, HeartRateStats heartRateStats) {
        ContentDialogData dialogData = new ContentDialogData();

        List<Track> tracks = new ArrayList<>();
        if (activityType.equals(ActivityType.MUSIC)) {

            for (ActivityData activityData : activityDataList) {
                if (activityData instanceof MusicData) {
                    // Records of other classes are skipped, so a music segment without MusicData
                    // yields empty arrays.
                    Collections.addAll(tracks, ((MusicData) activityData).getTracks());
                }
            }

            String[] covers = new String[tracks.size()];
            String[] titles = new String[tracks.size()];
            String[] texts = new String[tracks.size()];

            for (int i = 0; i < tracks.size(); i++) {
                covers[i] = tracks.get(i).getUri();
                titles[i] = tracks.get(i).getTitle();
                texts[i] = tracks.get(i).getArtist();
            }

            dialogData.tracks = tracks.toArray(new Track[tracks.size()]);
            dialogData.images = covers;
            dialogData.titles = titles;
            dialogData.texts = texts;
            dialogData.imageType = 1;
        }

        //if we could not find any tracks, check for applications
        if (activityType.getCategory().equals(ActivityType.Category.APPLICATION) && tracks.isEmpty()) {
            // Keyed by package name; the first record seen for a package is kept as its
            // representative, and every record's duration is added to that entry's count.
            Map<String, InstanceCounter> appMap = new HashMap<>();

            for (ActivityData app : activityDataList) {
                if (app instanceof ApplicationData) {
                    String packageName = ((ApplicationData) app).getPackageName();
                    // Duration in milliseconds, narrowed to int.
                    int duration = (int) (app.getEndTime() - app.getStartTime());
                    if (!appMap.containsKey(packageName)) {
                        appMap.put(packageName, new InstanceCounter(app, 0));
                    }
                    appMap.get(packageName).incrementCount(duration);
                }
            }

            String[] icons = new String[appMap.size()];
            String[] names = new String[appMap.size()];
            String[] durations = new String[appMap.size()];

            // Order follows the HashMap's iteration, so rows come in no particular order.
            InstanceCounter[] appCounters = appMap.values().toArray(new InstanceCounter[appMap.values().size()]);

            for (int i = 0; i < appCounters.length; i++) {
                icons[i] = ((ApplicationData) appCounters[i].getObject()).getIconUri();
                names[i] = ((ApplicationData) appCounters[i].getObject()).getAppName();
                // The summed count is divided by 60000 before being formatted with its unit.
                durations[i] = TimeUtils.getTimeFormattedStringWithUnit(context, appCounters[i].getCount() / 60000f);
            }

            // An array of nulls of the same length keeps tracks aligned with the other three
            // arrays for the list builder.
            dialogData.tracks = new Track[appCounters.length];
            dialogData.images = icons;
            dialogData.titles = names;
            dialogData.texts = durations;
            dialogData.imageType = 2;
        } else if (ActivityType.WALKING.equals(activityType) || ActivityType.RUNNING.equals(activityType)) {
            int steps = 0;
            float calories = 0;
            float distance = 0;
            float pace = 0;
            int totalTime = 0;

            for (ActivityData actData : activityDataList) {
                PhysicalData physData = (PhysicalData) actData;
                steps += physData.getTotalStepCount();
                calories += physData.getTotalAEECalories();
                distance += physData.getDistanceValueInMeters();
                // A bad entry ends the loop for that record only, keeping what was summed before
                // it as well as the record's steps, calories and distance.
                try {
                    String[] detailedDistances = physData.getDetailedDistance();
                    // Skips the first and last detailed entries; each middle entry has its "m"
                    // removed, is added to the pace sum and counts 60 seconds, so [a, "80m",
                    // "90m", b] adds 170 and 120 seconds.
                    for (int i = 1; i < detailedDistances.length - 1; i++) {
                        pace += Float.parseFloat(detailedDistances[i].replace("m", "").trim());
                        totalTime += 60;
                    }
                } catch (NumberFormatException e) {
                    // Do nothing if we cant parse the distance/time
                }
            }
            // PaceUtil turns the summed seconds and distance into the pace value; with no middle
            // entries both inputs are zero.
            pace = PaceUtil.calculatePace(totalTime, pace);
            dialogData.pace = pace;
            dialogData.steps = steps;
            dialogData.calories = calories;
            dialogData.distance = distance;
        } else if (ActivityType.BICYCLE.equals(activityType) || ActivityType.TRANSPORTATION.equals(activityType)) {
            int steps = 0;
            float calories = 0;
            float distance = 0;

            for (ActivityData actData : activityDataList) {
                PhysicalData physData = (PhysicalData) actData;
                steps += physData.getTotalStepCount();
                calories += physData.getTotalAEECalories();
                distance += physData.getDistanceValueInMeters();
            }

            dialogData.steps = steps;
            dialogData.calories = calories;
            dialogData.distance = distance;
        } else if (activityType.equals(ActivityType.IDLE)) {
            // Idle has no distance, so only steps and calories are summed.
            int steps = 0;
            float aeecalories = 0;
            for (ActivityData actData : activityDataList) {
                PhysicalData physData = (PhysicalData) actData;
                steps += physData.getTotalStepCount();
                aeecalories += physData.getTotalAEECalories();
            }
            dialogData.steps = steps;
            dialogData.calories = aeecalories;
        } else if (activityType.equals(ActivityType.SLEEP)) {
            // The three minute counts are summed across all sleep records.
            long deepSleep = 0;
            long lightSleep = 0;
            long sleep = 0;

            for (ActivityData actData : activityDataList) {
                SleepData sleepData = (SleepData) actData;
                deepSleep += sleepData.getMinutesDeepSlept();
                lightSleep += sleepData.getMinutesLightSlept();
                sleep += sleepData.getMinutesSlept();
            }
            dialogData.deepSleepMinutes = deepSleep;
            dialogData.lightSleepMinutes = lightSleep;
            dialogData.totalSleepMinutes = sleep;

        }
        // Set for every type; setUpHeartRate shows them only when the average is above -1.
        dialogData.average_hr_value = heartRateStats.getAverage();
        dialogData.high_hr_value = heartRateStats.getMax();
        dialogData.low_hr_value = heartRateStats.getMin();

        return dialogData;
    }

    /**
     * Holder passed from getData to setupAdapter; fields not set for a type keep zero or null,
     * which leaves the matching views hidden or the list empty.
     */
    private static class ContentDialogData {
        /**
         * 1 for music tracks, 2 for applications, 0 otherwise.
         */
        public int imageType;
        public String[] images;
        public String[] titles;
        public String[] texts;
        public int steps;
        public float calories;
        public float distance;
        public long deepSleepMinutes;
        public long lightSleepMinutes;
        public long totalSleepMinutes;
        public float pace;
        public int average_hr_value;
        public int high_hr_value;
        public int low_hr_value;
        public Track[] tracks;
    }

    /**
     * Handles only the sleep-edit request: the notification dismiss count is reset on any result,
     * an OK result reads the new times and the delete flag, and any other result restores the edit
     * button and hides the spinner.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADD_MANUAL_ACTIVITY_REQUEST_CODE) {
            NotificationUtils.resetSleepNotificationDismissCount(getActivity().getApplicationContext());
            if (resultCode == Activity.RESULT_OK) {
                final DateAndTime from = (DateAndTime) data.getSerializableExtra("selected_from_time");
                final DateAndTime to = (DateAndTime) data.getSerializableExtra("selected_to_time");
                // True means the sleep entry was removed instead of given new times.
                final boolean deleted = data.getBooleanExtra("deleted", false);

                final DataRetriever dr = new DataRetriever(getActivity().getApplicationContext());

                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) return;

                // The server replace or delete runs off the main thread. The dialog is dismissed
                // afterwards either way, if still added, allowing state loss as the user may have
                // left meanwhile. The views are touched only while the activity is not finishing.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (!deleted) {
                            // Replaces the activity saved in mEditedActivityId with the new span,
                            // both ends converted to milliseconds.
                            dr.replaceActivityFromServer(mEditedActivityId, from.toMillis(), to.toMillis());
                        } else {
                            dr.deleteActivityFromServer(mEditedActivityId);
                        }
                        return null;
                    }

                    @Override
                    @SuppressWarnings("deprecation")
                    protected void onPostExecute(Void v) {
                        if (!activity.isFinishing()) {
                            mRootView.findViewById(R.id.content_progressbar).setVisibility(View.GONE);
                            mRootView.findViewById(R.id.content_edit).setEnabled(true);
                        }
                        if (isAdded()) {
                            dismissAllowingStateLoss();
                        }
                    }
                };
                task.execute();
            } else {
                mRootView.findViewById(R.id.content_progressbar).setVisibility(View.GONE);
                mRootView.findViewById(R.id.content_edit).setEnabled(true);
            }
        }
    }

    /**
     * Runs through the provided list and gets the earliest start time and the
     * end time of the latest activity. The first available value is the start time
     * and the second is the end time.
     *
     * @param activityData The list to find the times from.
     * @return A Pair which first value is start time and second is end time.
     */
    Pair<Long, Long> getStartAndEndTime(List<ActivityData> activityData) {
        // A zero start counts as unset, so the first record always sets it and an empty list gives
        // (0, 0). The end is taken from any record whose start is later than the end held so far:
        // (100,200) then (250,300) give (100,300), while (100,200) then (50,300) give (50,200)
        // because 50 is not past 200.
        long startTime = 0, endTime = 0;

        for (ActivityData ad : activityData) {
            long activityStartTime = ad.getStartTime();

            if (startTime == 0 || activityStartTime < startTime) {
                startTime = activityStartTime;
            }

            if (activityStartTime > endTime) {
                endTime = ad.getEndTime();
            }
        }
        return new Pair<>(startTime, endTime);
    }
}

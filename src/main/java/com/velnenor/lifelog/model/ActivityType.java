/*
 * Each constant binds a type string used by the logger engine to a title string resource, a
 * Category, a GoalUnit code and two colour resources, and the methods map those constants to
 * themes, unit labels, icons and display priority. Incoming data reaches a constant through the
 * two getActivityType lookups, which match the string ignoring case or pick by ActivityData
 * subclass, and fall back to OTHER. Capability checks (edit, delete, share, detail view, goals,
 * widget tiles) are membership tests in fixed sets built from arrays when the class loads. Colours
 * are read from resources on first use through the application Context and cached on the shared
 * constant. The icon colour filter is derived once from the primary colour.
 */
package com.velnenor.lifelog.model;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.support.v4.content.ContextCompat;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.logger.model.MusicData;
import com.velnenor.lifelog.logger.model.PhotoData;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.ui.LifelogApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This enum represents different types of Activities that Lifelog supports and registers with the
 * Logger engine. Each ActivityType wrap a given type string from the Logger engine in order to
 * deliver a more user friendly name/string to the UI layer. For translation and more flexible
 * application behavior.
 */
public enum ActivityType {

    /**
     * Arguments in order: the engine type string matched by getActivityType(String), the title
     * resource, the Category used by getDisplayPriority and isBodyMetricsType, the GoalUnit code
     * returned by getGoalUnit, and the primary and dark colour resources that getPrimaryColor and
     * getPrimaryDarkColor resolve lazily.
     */
    CALORIES("Calories", R.string.calories_txt, Category.PHYSICAL, GoalUnit.CALORIES,
            R.color.calories_primary_color, R.color.calories_primary_dark_color),

    STEPS("Steps", R.string.steps_txt, Category.PHYSICAL, GoalUnit.STEPS,
            R.color.steps_primary_color, R.color.steps_primary_dark_color),

    WALKING("Walking", R.string.activity_walking, Category.PHYSICAL, GoalUnit.TIME,
            R.color.walking_primary_color, R.color.walking_primary_dark_color),

    BODYEFFORT("BodyEffort", R.string.activity_bodyeffort, Category.BODYMETRICS, GoalUnit.NA,
            R.color.bodyeffort_primary_color, R.color.bodyeffort_primary_dark_color),

    RUNNING("Running", R.string.activity_running, Category.PHYSICAL, GoalUnit.TIME,
            R.color.running_primary_color, R.color.running_primary_dark_color),

    SLEEP("Sleep", R.string.activity_sleeping, Category.PHYSICAL, GoalUnit.TIME,
            R.color.sleep_primary_color, R.color.sleep_primary_dark_color),

    BICYCLE("Bicycle", R.string.activity_cycling, Category.VEHICLE, GoalUnit.TIME,
            R.color.bicycle_primary_color, R.color.bicycle_primary_dark_color),

    TRANSPORTATION("Transportation", R.string.activity_transport, Category.VEHICLE, GoalUnit.TIME,
            R.color.transportation_primary_color, R.color.transportation_primary_dark_color),

    COMMUNICATION("Communication", R.string.activity_communication, Category.APPLICATION, GoalUnit.TIME,
            R.color.communication_primary_color, R.color.communication_primary_dark_color),

    /**
     * The type string here is "Camera/Album", not "Photo", so getActivityType("camera/album")
     * returns PHOTO while getActivityType("Photo") returns OTHER.
     */
    PHOTO("Camera/Album", R.string.activity_camera_album, Category.APPLICATION, GoalUnit.TIME,
            R.color.photo_primary_color, R.color.photo_primary_dark_color),

    MUSIC("Music", R.string.activity_music, Category.APPLICATION, GoalUnit.TIME,
            R.color.music_primary_color, R.color.music_primary_dark_color),

    WATCH("Movie/TV", R.string.activity_movie_tv, Category.APPLICATION, GoalUnit.TIME,
            R.color.watch_primary_color, R.color.watch_primary_dark_color),

    GAME("Game", R.string.activity_games, Category.APPLICATION, GoalUnit.TIME,
            R.color.game_primary_color, R.color.game_primary_dark_color),

    BOOKS("Books", R.string.activity_books, Category.APPLICATION, GoalUnit.TIME,
            R.color.books_primary_color, R.color.books_primary_dark_color),

    BROWSING("Browsing", R.string.activity_browsing, Category.APPLICATION, GoalUnit.TIME,
            R.color.browsing_primary_color, R.color.browsing_primary_dark_color),

    ENTERTAINMENT("Entertainment", R.string.activity_entertainment, Category.APPLICATION, GoalUnit.TIME,
            R.color.entertainment_primary_color, R.color.entertainment_primary_dark_color),

    BOOKMARK("Bookmark", R.string.bookmark_activity_name, Category.BOOKMARK, GoalUnit.NA,
            R.color.bookmark_primary_color, R.color.books_primary_dark_color),

    /**
     * IDLE shares the title resource of OTHER and the colour resources of STEPS, so IDLE, OTHER
     * and STEPS draw in the same colours.
     */
    IDLE("Idle", R.string.activity_other, Category.PHYSICAL, GoalUnit.TIME,
            R.color.steps_primary_color, R.color.steps_primary_dark_color),

    HEARTRATE("HeartRate", R.string.activity_heartrate, Category.BODYMETRICS, GoalUnit.BPM,
            R.color.heartrate_primary_color, R.color.heartrate_primary_dark_color),

    STRESS("Stress", R.string.activity_stress, Category.BODYMETRICS, GoalUnit.NA,
            R.color.stress_primary_color, R.color.stress_primary_dark_color),

    STILL("Still", R.string.activity_idle, Category.PHYSICAL, GoalUnit.NA,
            R.color.still_primary_color, R.color.still_primary_dark_color),

    WEIGHT("Weight", R.string.activity_weight, Category.PHYSICAL, GoalUnit.NA,
            R.color.weight_primary_color, R.color.weight_primary_dark_color),

    APP_USAGE("App Usage", R.string.activity_app_usage, Category.APPLICATION, GoalUnit.TIME,
            R.color.app_usage_primary_color, R.color.app_usage_primary_dark_color),

    /**
     * OTHER is what both getActivityType lookups return for any string or data they do not
     * recognise.
     */
    OTHER("Other", R.string.activity_other, Category.PHYSICAL, GoalUnit.TIME,
            R.color.steps_primary_color, R.color.steps_primary_dark_color),

    /**
     * Floors climbed, shown in the graphs.
     */
    STAIRS("Stairs", R.string.activity_stairs, Category.PHYSICAL, GoalUnit.NA,
            R.color.stairs_primary_color, R.color.stairs_primary_dark_color),

    /**
     * A bookmark with a sound recording.
     */
    AUDIO_BOOKMARK("AudioBookmark", R.string.bookmark_activity_name, Category.BOOKMARK, GoalUnit.NA,
            R.color.bookmark_primary_color, R.color.books_primary_dark_color),

    /**
     * The dashboard's edit tile.
     */
    EDIT("Edit", R.string.activity_edit, Category.APPLICATION, GoalUnit.NA,
            R.color.default_primary_color, R.color.default_primary_dark_color),

    /**
     * Like EDIT, this uses the default colour resources and has no case in any of the switch
     * methods below, so it takes each switch's default value.
     */
    WEB_EXPERIMENT("WebExperiment", R.string.activity_web_experiment, Category.APPLICATION,
            GoalUnit.NA, R.color.default_primary_color, R.color.default_primary_dark_color);


    /**
     * Plain int codes; NA equals UNSET, which is 0, so an int left at its default reads as no
     * unit.
     */
    public static class GoalUnit {
        private static final int UNSET = 0;

        public static final int NA = UNSET;
        public static final int TIME = 1;
        public static final int CALORIES = 2;
        public static final int STEPS = 3;
        public static final int BPM = 4;
    }

    // ARGB filter used to make colors slightly darker
    private static final float COLOR_FILTER_BRIGHTNESS = 0.85f;

    /**
     * Should the detailed view for the given activity type be
     * visible.
     */
    private static final ActivityType[] DETAIL_VIEW_ACTIVITY_TYPES = {
            CALORIES,
            STEPS,
            WALKING,
            RUNNING,
            SLEEP,
            BICYCLE,
            TRANSPORTATION,
            COMMUNICATION,
            PHOTO,
            MUSIC,
            WATCH,
            GAME,
            BOOKS,
            BROWSING,
            ENTERTAINMENT,
    };

    /**
     * Is the given activity type editable.
     */
    private static final ActivityType[] EDITABLE_ACTIVITY_TYPES = {
            WALKING,
            RUNNING,
            BICYCLE,
            TRANSPORTATION,
    };

    /**
     * Are the activities belonging to the given activity type
     * deletable.
     */
    private static final ActivityType[] DELETABLE_ACTIVITY_TYPES = {
            WALKING,
            RUNNING,
            BICYCLE,
            TRANSPORTATION,
            SLEEP,
    };

    /**
     * Are the activities belonging to the given activity type
     * shareable.
     */
    private static final ActivityType[] SHAREABLE_ACTIVITY_TYPES = {
            STEPS,
            WALKING,
            RUNNING,
            SLEEP,
            BICYCLE,
            TRANSPORTATION,
            CALORIES
    };

    /**
     * Are goals not supported for the given activity type.
     */
    private static final ActivityType[] NO_GOAL_ACTIVITY_TYPES = {
            BODYEFFORT,
            HEARTRATE,
            STRESS,
            BOOKMARK,
            WEIGHT,
            APP_USAGE,
    };

    /**
     * Can the given activity type be shown as a tile of the home-screen widget; these are the
     * types whose value the widget's RemoteViewAdapter formats.
     */
    private static final ActivityType[] WIDGET_TILE_ACTIVITY_TYPES = {
            CALORIES,
            STEPS,
            PHOTO,
            HEARTRATE,
            WALKING,
            RUNNING,
            SLEEP,
            BICYCLE,
            TRANSPORTATION,
            BOOKS,
            BROWSING,
            ENTERTAINMENT,
            COMMUNICATION,
            GAME,
            MUSIC,
            WATCH,
    };

    /**
     * Enum static fields are initialised only after every constant has been constructed, so these
     * arrays and sets hold real constants, never nulls. The sets give the is...ActivityType checks
     * constant-time lookups, while the arrays remain the source for getEditableActivityTypes.
     */
    private static final Set<ActivityType> DETAIL_VIEW_ACTIVITY_TYPES_SET =
            new HashSet<>(Arrays.asList(DETAIL_VIEW_ACTIVITY_TYPES));

    private static final Set<ActivityType> EDITABLE_ACTIVITY_TYPES_SET =
            new HashSet<>(Arrays.asList(EDITABLE_ACTIVITY_TYPES));

    private static final Set<ActivityType> DELETABLE_ACTIVITY_TYPES_SET =
            new HashSet<>(Arrays.asList(DELETABLE_ACTIVITY_TYPES));

    private static final Set<ActivityType> SHAREABLE_ACTIVITY_TYPES_SET =
            new HashSet<>(Arrays.asList(SHAREABLE_ACTIVITY_TYPES));

    private static final Set<ActivityType> NO_GOAL_ACTIVITY_TYPES_SET =
            new HashSet<>(Arrays.asList(NO_GOAL_ACTIVITY_TYPES));

    private static final Set<ActivityType> WIDGET_TILE_ACTIVITY_TYPES_SET =
            new HashSet<>(Arrays.asList(WIDGET_TILE_ACTIVITY_TYPES));

    public int getTitleResId() {
        return mTitleResId;
    }

    /**
     * Prefer <code>getActivityType()</code> if possible.
     *
     * @return the activity type string.
     */
    public String getType() {
        // Returns the engine string exactly as declared, e.g. "Camera/Album" for PHOTO;
        // getActivityType(String) turns such a string back into its constant.
        return mType;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose type string matches
     * ignoring case, so "running" and "RUNNING" both give RUNNING. A null argument matches
     * nothing, since equalsIgnoreCase returns false for null, and so yields OTHER, as does any
     * unknown string.
     */
    public static ActivityType getActivityType(String pActivityType) {
        for (ActivityType type : values()) {
            if (type.mType.equalsIgnoreCase(pActivityType)) {
                return type;
            }
        }

        return OTHER;
    }

    /**
     * ApplicationData maps by its category string and PhysicalData by its activity type string,
     * through the String lookup above. MusicData, PhotoData and SleepData map to fixed types. Null
     * or any other subclass gives OTHER.
     */
    public static ActivityType getActivityType(ActivityData ad) {

        // instanceof is false for null, so a null argument skips every branch and reaches the
        // OTHER return.
        if (ad instanceof ApplicationData) {
            ApplicationData applicationData = (ApplicationData)ad;
            String category = applicationData.getCategory();
            return getActivityType(category);

        } else if (ad instanceof PhysicalData) {
            PhysicalData physicalData = (PhysicalData)ad;
            String activityType = physicalData.getActivityType();
            return getActivityType(activityType);

        } else if (ad instanceof MusicData) {
           return MUSIC;

        } else if (ad instanceof PhotoData) {
            return PHOTO;

        } else if (ad instanceof SleepData) {
            return SLEEP;
        }

        return OTHER;
    }

    /**
     * Each of these checks is a plain set membership test; a null type returns false instead of
     * throwing, because HashSet.contains accepts null.
     */
    public static boolean isEditableActivityType(final ActivityType type) {
        return EDITABLE_ACTIVITY_TYPES_SET.contains(type);
    }

    public static boolean isDeletableActivityType(final ActivityType type) {
        return DELETABLE_ACTIVITY_TYPES_SET.contains(type);
    }

    public static boolean isShareableActivityType(final ActivityType type) {
        return SHAREABLE_ACTIVITY_TYPES_SET.contains(type);
    }

    public static boolean isDetailViewActivityType(final ActivityType type) {
        return DETAIL_VIEW_ACTIVITY_TYPES_SET.contains(type);
    }

    /**
     * This list is read on its own and does not consult getGoalUnit; for example APP_USAGE is
     * listed although its goal unit is TIME.
     */
    public static boolean isNoGoalActivityType(final ActivityType type) {
        return NO_GOAL_ACTIVITY_TYPES_SET.contains(type);
    }

    public static boolean isWidgetTileActivityType(final ActivityType type) {
        return WIDGET_TILE_ACTIVITY_TYPES_SET.contains(type);
    }

    /**
     * Unlike the set checks, this dereferences type, so type must not be null; it is true only for
     * BODYEFFORT, HEARTRATE and STRESS, the constants in the BODYMETRICS category.
     */
    public static boolean isBodyMetricsType(final ActivityType type) {
        return ActivityType.Category.BODYMETRICS.equals(type.getCategory());
    }

    /**
     * Hands out a copy so a caller that writes into the result cannot change what later callers
     * receive; the editable set was built at class load and does not read the array again.
     */
    public static ActivityType[] getEditableActivityTypes() {
        return EDITABLE_ACTIVITY_TYPES.clone();
    }

    public enum Category {
        PHYSICAL,
        VEHICLE,
        APPLICATION,
        BOOKMARK,
        BODYMETRICS
    }

    /**
     * The raw engine string compared in getActivityType and returned by getType.
     */
    private final String mType;
    private final int mTitleResId;
    private final Category mCategory;
    /**
     * One of the GoalUnit codes.
     */
    private final int mUnit;
    private final int mPrimaryColorRes;
    private final int mPrimaryDarkColorRes;
    /**
     * Resolved colour values; 0 doubles as not loaded yet, so a colour resource whose value is 0
     * is looked up again on every call.
     */
    private int mPrimaryColor = 0;
    private int mPrimaryDarkColor = 0;

    /**
     * Built on the first getColorFilter call and kept afterwards, like the colour caches, because
     * each constant is a single instance shared by the whole process.
     */
    private ColorFilter mColorFilter;

    /**
     * Only resource ids are stored here; turning them into colours needs a Context, which the
     * colour getters fetch from LifelogApplication when first called.
     */
    ActivityType(String pType, int pTitleResId, Category pCategory, int pUnit,
                        int primaryColor, int primaryDarkColor) {
        mType = pType;
        mTitleResId = pTitleResId;
        mCategory = pCategory;
        mUnit = pUnit;
        mPrimaryColorRes = primaryColor;
        mPrimaryDarkColorRes = primaryDarkColor;
    }

    /**
     * Loads the colour once a Context is available and caches it; with a resource id of 0, or no
     * Context yet, it returns 0, and in the no-Context case it tries again on the next call.
     */
    public int getPrimaryColor() {
        if (mPrimaryColorRes != 0 && mPrimaryColor == 0) {
            Context context = LifelogApplication.getContext();
            if (context != null) {
                mPrimaryColor = ContextCompat.getColor(context, mPrimaryColorRes);
            }
        }
        return mPrimaryColor;
    }

    /**
     * Same lazy load and 0 fallback as getPrimaryColor, for the dark colour resource.
     */
    public int getPrimaryDarkColor() {
        if (mPrimaryDarkColorRes != 0 && mPrimaryDarkColor == 0) {
            Context context = LifelogApplication.getContext();
            if (context != null) {
                mPrimaryDarkColor = ContextCompat.getColor(context, mPrimaryDarkColorRes);
            }
        }
        return mPrimaryDarkColor;
    }

    /**
     * Provides a color filter that makes icons slightly darker so they look a bit better on the
     * background of the primary colour.
     * @return A color filter that slightly darken an icon.
     */
    public ColorFilter getColorFilter() {
        // The filter is computed from whatever getPrimaryColor returns at the first call, 0
        // included when no Context was available then, and is not rebuilt later.
        if (mColorFilter == null) {
            mColorFilter = createColorFilter();
        }
        return mColorFilter;
    }

    /**
     * BODYEFFORT, HEARTRATE and STRESS share one style; IDLE, STILL, OTHER and the constants
     * without a case (STAIRS, AUDIO_BOOKMARK, EDIT, WEB_EXPERIMENT) all get the AppCompat style.
     */
    public int getTheme() {
        switch (this) {
            case BODYEFFORT:
            case HEARTRATE:
            case STRESS:
                return R.style.BodyEffort;
            case CALORIES:
                return R.style.CaloriesTheme;
            case STEPS:
                return R.style.StepsTheme;
            case WALKING:
                return R.style.WalkingTheme;
            case RUNNING:
                return R.style.RunningTheme ;
            case SLEEP:
                return R.style.SleepTheme;
            case BICYCLE:
                return R.style.BicycleTheme;
            case TRANSPORTATION:
                return R.style.TransportationTheme;
            case MUSIC:
                return R.style.MusicTheme;
            case ENTERTAINMENT:
                return R.style.EntertainmentTheme;
            case WATCH:
                return R.style.WatchTheme;
            case GAME:
                return R.style.GameTheme;
            case BOOKS:
                return R.style.BooksTheme;
            case COMMUNICATION:
                return R.style.CommunicationTheme;
            case BROWSING:
                return R.style.BrowsingTheme;
            case PHOTO:
                return R.style.PhotoTheme;
            case WEIGHT:
                return R.style.WeightTheme;
            case APP_USAGE:
                return R.style.AppUsageTheme;
            case BOOKMARK:
                return R.style.BookmarkTheme;
            case IDLE:
            case STILL:
            case OTHER:
            default:
                return R.style.AppCompat;
        }
    }

    /**
     * Returns the string resource for the unit label of value. STEPS and BOOKMARK choose the
     * singular form only when value is exactly 1, so 1 gives step_count_txt while 0 or 2 give
     * steps_count_txt; CALORIES ignores value. Every type without a case, including STRESS, STAIRS
     * and the application types, gets hours_count_txt.
     */
    public int getUnit(int value) {
        switch (this) {
            case CALORIES:
                return R.string.calories_count_txt;
            case STEPS:
                return value == 1 ?
                        R.string.step_count_txt :
                        R.string.steps_count_txt;
            case BOOKMARK:
                return value == 1 ?
                        R.string.bookmark_count_txt :
                        R.string.bookmarks_count_txt;
            case BODYEFFORT:
            case HEARTRATE:
                return R.string.heartrate_unit_txt;
            case WEIGHT:
                // The weight label depends on the user's unit system, read on each call through
                // the application Context: IMPERIAL selects the lbs resource, any other value the
                // other weight unit resource.
                UserProfileContract.UnitSystem unitSystem = User.getUser(LifelogApplication.getContext())
                        .getUnitSystem();
                return unitSystem == UserProfileContract.UnitSystem.IMPERIAL ?
                        R.string.lifelog_setup_profile_unit_lbs :
                        R.string.lifelog_setup_profile_weight_unit;
            default:
                return R.string.hours_count_txt;
        }
    }

    /**
     * Types with a case get their own status-bar icon; IDLE, BODYEFFORT, OTHER and every type
     * without a case fall back to icn_goal.
     */
    public int getNotificationIcon() {
        switch(this) {
            case CALORIES:
                return R.drawable.ic_stat_notify_calories;
            case STEPS:
                return R.drawable.ic_stat_notify_steps;
            case WALKING:
                return R.drawable.ic_stat_notify_walking;
            case RUNNING:
                return R.drawable.ic_stat_notify_running;
            case SLEEP:
                return R.drawable.ic_stat_notify_sleeping;
            case BICYCLE:
                return R.drawable.ic_stat_notify_cycling;
            case TRANSPORTATION:
                return R.drawable.ic_stat_notify_transport;
            case COMMUNICATION:
                return R.drawable.ic_stat_notify_communication;
            case PHOTO:
                return R.drawable.ic_stat_notify_camera_album;
            case MUSIC:
                return R.drawable.ic_stat_notify_music;
            case WATCH:
                return R.drawable.ic_stat_notify_movie_tv;
            case GAME:
                return R.drawable.ic_stat_notify_games;
            case BOOKS:
                return R.drawable.ic_stat_notify_books;
            case BROWSING:
                return R.drawable.ic_stat_notify_browsing;
            case ENTERTAINMENT:
                return R.drawable.ic_stat_notify_entertainment;
            case IDLE:
            case BODYEFFORT:
            case OTHER:
            default:
                return R.drawable.icn_goal;
        }
    }

    /**
     * Returns 0, meaning no drawable, for types without a share icon; every type in
     * SHAREABLE_ACTIVITY_TYPES has a case here.
     */
    public int getShareIcon() {
        switch(this) {
            case CALORIES:
                return R.drawable.ic_share_calories;
            case STEPS:
                return R.drawable.ic_share_steps;
            case WALKING:
                return R.drawable.ic_share_walking;
            case RUNNING:
                return R.drawable.ic_share_running;
            case SLEEP:
                return R.drawable.ic_share_sleep;
            case BICYCLE:
                return R.drawable.ic_share_bicycle;
            case TRANSPORTATION:
                return R.drawable.ic_share_transportation;
            case COMMUNICATION:
                return R.drawable.ic_share_communication;
            case PHOTO:
                return R.drawable.ic_share_photos;
            case MUSIC:
                return R.drawable.ic_share_music;
            case WATCH:
                return R.drawable.ic_share_movies;
            case GAME:
                return R.drawable.ic_share_games;
            case BOOKS:
                return R.drawable.ic_share_books;
            case BROWSING:
                return R.drawable.ic_share_browsing;
            case ENTERTAINMENT:
                return R.drawable.ic_share_entertainment;
            default:
                return 0;
        }
    }



    /**
     * onGoal selects the badge variant where one exists. BODYEFFORT, WEIGHT, APP_USAGE, STILL and
     * IDLE ignore onGoal, OTHER follows STEPS, and HEARTRATE, STRESS, BOOKMARK, STAIRS,
     * AUDIO_BOOKMARK, EDIT and WEB_EXPERIMENT reach the default header_act_others.
     */
    public int getIconResourceId(boolean onGoal) {
        switch (this) {
            case CALORIES:
                return onGoal ? R.drawable.act_calories_badge : R.drawable.act_calories;
            case STEPS:
                return onGoal ? R.drawable.act_steps_badge : R.drawable.act_steps;
            case WALKING:
                return onGoal ? R.drawable.act_walking_badge : R.drawable.act_walking;
            case RUNNING:
                return onGoal ? R.drawable.act_running_badge : R.drawable.act_running;
            case BICYCLE:
                return onGoal ? R.drawable.act_cycling_badge : R.drawable.act_cycling;
            case SLEEP:
                return onGoal ? R.drawable.act_sleep_badge : R.drawable.act_sleep;
            case TRANSPORTATION:
                return onGoal ? R.drawable.act_transportation_badge : R.drawable.act_transportation;
            case COMMUNICATION:
                return onGoal ? R.drawable.act_social_badge : R.drawable.act_communication;
            case PHOTO:
                return onGoal ? R.drawable.act_photos_badge : R.drawable.act_photos;
            case MUSIC:
                return onGoal ? R.drawable.act_music_badge : R.drawable.act_music;
            case WATCH:
                return onGoal ? R.drawable.act_videos_badge : R.drawable.act_videos;
            case GAME:
                return onGoal ? R.drawable.act_games_badge : R.drawable.act_games;
            case BOOKS:
                return onGoal ? R.drawable.act_books_badge : R.drawable.act_books;
            case BROWSING:
                return onGoal ? R.drawable.act_web_badge : R.drawable.act_browsing;
            case ENTERTAINMENT:
                return onGoal ? R.drawable.act_entertainment_badge : R.drawable.act_entertainment;
            case BODYEFFORT:
                return R.drawable.act_bodyeffort;
            case WEIGHT:
                return R.drawable.act_weight;
            case APP_USAGE:
                return R.drawable.act_app_usage;
            case STILL:
                return R.drawable.ic_map_idle;
            case IDLE:
                return R.drawable.act_steps;
            case OTHER:
                return onGoal ? R.drawable.act_steps_badge : R.drawable.act_steps;
            default:
                return R.drawable.header_act_others;
        }
    }

    /**
     * Whether the other type goes before this one where both happen at the same time: moving
     * (physical activities and vehicles) before sleep, sleep before applications and bookmarks,
     * and all of those before idle, still and other.
     */
    public boolean hasHigherPriority(ActivityType other) {
        // The comparison is strict, so equal priorities give false, and a null other gives false.
        // Example: called on SLEEP (2), RUNNING (3) gives true and MUSIC (1) gives false.
        return other != null && other.getDisplayPriority() > getDisplayPriority();
    }

    /**
     * Ranks IDLE, STILL and OTHER 0, SLEEP 2, every other PHYSICAL or VEHICLE constant 3 (STEPS,
     * CALORIES, WEIGHT and STAIRS included), and APPLICATION, BOOKMARK and BODYMETRICS constants
     * 1. SLEEP needs its own case because its category is PHYSICAL and would otherwise score 3.
     */
    private int getDisplayPriority() {
        switch (this) {
            case IDLE:
            case STILL:
            case OTHER:
                return 0;
            case SLEEP:
                return 2;
            default:
                return mCategory == Category.PHYSICAL || mCategory == Category.VEHICLE ? 3 : 1;
        }
    }

    public Category getCategory() {
        return mCategory;
    }

    /**
     * Returns one of the GoalUnit codes, NA (0) for types without a goal unit.
     */
    public int getGoalUnit() {
        return mUnit;
    }

    /**
     * Takes the red, green and blue bytes of the primary colour, drops alpha, scales each by
     * COLOR_FILTER_BRIGHTNESS with rounding, and packs them into the multiply colour of a
     * LightingColorFilter that adds nothing. Example: 0xFF3366CC gives 51 to 43, 102 to 87 and 204
     * to 173, so the multiplier is 0x2B57AD. The largest possible result is 217 (255 times 0.85,
     * rounded), so each channel stays within its own byte.
     */
    private ColorFilter createColorFilter() {
        int color = getPrimaryColor();
        int red = Math.round(((color >> 16) & 0xFF) * COLOR_FILTER_BRIGHTNESS);
        int green = Math.round(((color >> 8) & 0xFF) * COLOR_FILTER_BRIGHTNESS);
        int blue = Math.round((color & 0xFF) * COLOR_FILTER_BRIGHTNESS);
        return new LightingColorFilter((red << 16) | (green << 8) | blue, 0);
    }
}

package com.velnenor.lifelog.utils;

import android.content.res.Resources;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract.Gender;
import com.velnenor.lifelog.model.ActivityType;

/**
 * Utility functions for rendering the avatar of the video game.
 */
public class VideoGameIcons {
    /**
     * Frames are listed in playback order, 15 in all. Element 0 also serves as the static icon in
     * getActivityIcon.
     */
    private static final int[] MALE_CYCLING = {
            R.drawable.male_cycling00,
            R.drawable.male_cycling01,
            R.drawable.male_cycling02,
            R.drawable.male_cycling03,
            R.drawable.male_cycling04,
            R.drawable.male_cycling05,
            R.drawable.male_cycling06,
            R.drawable.male_cycling07,
            R.drawable.male_cycling08,
            R.drawable.male_cycling09,
            R.drawable.male_cycling10,
            R.drawable.male_cycling11,
            R.drawable.male_cycling12,
            R.drawable.male_cycling13,
            R.drawable.male_cycling14
    };

    private static final int[] FEMALE_CYCLING = {
            R.drawable.female_cycling00,
            R.drawable.female_cycling01,
            R.drawable.female_cycling02,
            R.drawable.female_cycling03,
            R.drawable.female_cycling04,
            R.drawable.female_cycling05,
            R.drawable.female_cycling06,
            R.drawable.female_cycling07,
            R.drawable.female_cycling08,
            R.drawable.female_cycling09,
            R.drawable.female_cycling10,
            R.drawable.female_cycling11,
            R.drawable.female_cycling12,
            R.drawable.female_cycling13,
            R.drawable.female_cycling14
    };

    /**
     * These are single-frame arrays, so every activity can be handled as an animation with at
     * least one frame.
     */
    private static final int[] MALE_STANDING = {
            R.drawable.male_standing
    };

    private static final int[] FEMALE_STANDING = {
            R.drawable.female_standing
    };

    private static final int[] MALE_STANDING_BIRTHDAY = {
            R.drawable.male_standing_birthday
    };

    private static final int[] FEMALE_STANDING_BIRTHDAY = {
            R.drawable.female_standing_birthday
    };

    private static final int[] MALE_RUNNING = {
            R.drawable.male_running00,
            R.drawable.male_running01,
            R.drawable.male_running02,
            R.drawable.male_running03,
            R.drawable.male_running04,
            R.drawable.male_running05
    };

    private static final int[] FEMALE_RUNNING = {
            R.drawable.female_running00,
            R.drawable.female_running01,
            R.drawable.female_running02,
            R.drawable.female_running03,
            R.drawable.female_running04,
            R.drawable.female_running05
    };

    /**
     * Repeated entries set the timing: 3 frames of sleeping_2, 3 of sleeping_1, then 5 of
     * sleeping_0, 11 in all. At an even frame rate, sleeping_0 shows for 5/11 of each cycle.
     */
    private static final int[] MALE_SLEEPING = {
            R.drawable.sleeping_2,
            R.drawable.sleeping_2,
            R.drawable.sleeping_2,
            R.drawable.sleeping_1,
            R.drawable.sleeping_1,
            R.drawable.sleeping_1,
            R.drawable.sleeping_0,
            R.drawable.sleeping_0,
            R.drawable.sleeping_0,
            R.drawable.sleeping_0,
            R.drawable.sleeping_0
    };

    /**
     * These are the same frames as MALE_SLEEPING. Sleeping images do not differ by gender.
     */
    private static final int[] FEMALE_SLEEPING = {
            R.drawable.sleeping_2,
            R.drawable.sleeping_2,
            R.drawable.sleeping_2,
            R.drawable.sleeping_1,
            R.drawable.sleeping_1,
            R.drawable.sleeping_1,
            R.drawable.sleeping_0,
            R.drawable.sleeping_0,
            R.drawable.sleeping_0,
            R.drawable.sleeping_0,
            R.drawable.sleeping_0
    };

    private static final int[] MALE_WALKING = {
            R.drawable.male_walking00,
            R.drawable.male_walking01,
            R.drawable.male_walking02,
            R.drawable.male_walking03,
            R.drawable.male_walking04,
            R.drawable.male_walking05,
            R.drawable.male_walking06
    };

    private static final int[] FEMALE_WALKING = {
            R.drawable.female_walking00,
            R.drawable.female_walking01,
            R.drawable.female_walking02,
            R.drawable.female_walking03,
            R.drawable.female_walking04,
            R.drawable.female_walking05,
            R.drawable.female_walking06
    };

    private static final int[] MALE_TRANSPORT = {
            R.drawable.male_avatar_vehicle_car_00000
    };

    private static final int[] FEMALE_TRANSPORT = {
            R.drawable.female_avatar_vehicle_car_00000
    };

    /**
     * There are nine frames here. TRANSPORTATION is the only type that getActivityBackgroundImages
     * gives frames for.
     */
    private static final int[] BACKGROUND_TRANSPORT = {
            R.drawable.vehicle_transport_00000,
            R.drawable.vehicle_transport_00001,
            R.drawable.vehicle_transport_00002,
            R.drawable.vehicle_transport_00003,
            R.drawable.vehicle_transport_00004,
            R.drawable.vehicle_transport_00005,
            R.drawable.vehicle_transport_00006,
            R.drawable.vehicle_transport_00007,
            R.drawable.vehicle_transport_00008,
    };

    /**
     * The weather image resource depending on the weather level
     * @param rainLevel the rain level according to backend.
     * @param snowLevel the snow level according to backend.
     * @return the resource id of the icon
     */
    public static int getWeatherIcon(final int rainLevel, final int snowLevel) {
        // Rain is checked first, so any rain level from 1 to 3 wins over snow, e.g. rain 1 with
        // snow 2 gives light rain. Any other combination returns 0, meaning no icon.
        if (rainLevel == 1) {
            return R.drawable.weather_rain_light;
        } else if (rainLevel == 2) {
            return R.drawable.weather_rain_heavy;
        } else if (rainLevel == 3) {
            return R.drawable.weather_rain_storm;
        } else if (snowLevel == 1) {
            return R.drawable.weather_snow_light;
        } else if (snowLevel == 2) {
            return R.drawable.weather_snow_heavy;
        }
        return 0;
    }

    /**
     * An array which contains picture resource ids of an activity type.
     * @param type the activity type.
     * @param profile the user's gender.
     * @return The array with the picture ids. Array has length 1 if no animation is available.
     */
    public static int[] getActivityAnimation(final ActivityType type,
                                             final Gender profile) {
        // This is the non-birthday shortcut. The birthday flag only changes the IDLE result.
        return getActivityAnimation(type, profile, false);
    }

    /**
     * An array which contains picture resource ids of an activity type.
     * @param type the activity type.
     * @param profile the user's gender.
     * @param isBirthday boolean for if this is this users birthday.
     * @return The array with the picture ids. Array has length 1 if no animation is available.
     */
    public static int[] getActivityAnimation(final ActivityType type,
                                             final Gender profile,
                                             final boolean isBirthday) {
        // The default of {0} covers null inputs and unlisted types, so callers always get at least
        // one element.
        int[] activityAnimation = new int[]{0};
        if (type != null && profile != null) {
            // Any Gender other than MALE gets the female frames.
            switch (type) {
                case SLEEP:
                    // A clone is returned so callers can change the array without altering the
                    // shared static frames.
                    activityAnimation = profile.equals(Gender.MALE) ? MALE_SLEEPING.clone() :
                            FEMALE_SLEEPING.clone();
                    break;
                case WALKING:
                    activityAnimation = profile.equals(Gender.MALE) ? MALE_WALKING.clone() :
                            FEMALE_WALKING.clone();
                    break;
                case RUNNING:
                    activityAnimation = profile.equals(Gender.MALE) ? MALE_RUNNING.clone() :
                            FEMALE_RUNNING.clone();
                    break;
                case IDLE:
                    // Birthday frames exist only for IDLE.
                    if (isBirthday) {
                        activityAnimation = profile.equals(Gender.MALE) ?
                                MALE_STANDING_BIRTHDAY.clone() : FEMALE_STANDING_BIRTHDAY.clone();
                    } else {
                        activityAnimation = profile.equals(Gender.MALE) ? MALE_STANDING.clone() :
                                FEMALE_STANDING.clone();
                    }
                    break;
                case TRANSPORTATION:
                    activityAnimation = profile.equals(Gender.MALE) ? MALE_TRANSPORT.clone() :
                            FEMALE_TRANSPORT.clone();
                    break;
                case BICYCLE:
                    activityAnimation = profile.equals(Gender.MALE) ? MALE_CYCLING.clone() :
                            FEMALE_CYCLING.clone();
                    break;
                default:
                    break;
            }
        }
        return activityAnimation;
    }

    /**
     * Get height offset of activate animation
     * @param resources of the activity which needs the avatar.
     * @param type activity type of the avatar
     * @return the offset on y axes of the avatar
     */
    public static int getActivityAnimationOffset(Resources resources, ActivityType type) {
        int offset = 0;
        // type must be non-null, because equals is called on it directly. Only TRANSPORTATION gets
        // an offset.
        if (type.equals(ActivityType.TRANSPORTATION)) {
            // getDimension returns pixels as a float, and the cast truncates, e.g. 12.7 becomes
            // 12.
            offset = (int) resources.getDimension(R.dimen.transportation_animation_offset);
        }
        return offset;
    }

    /**
     * the resource id of an act_* drawable.
     * @param app the activity type.
     * @return the resource id an act_* drawable. 0 if not application icon is found.
     */
    public static int getApplicationIcon(final ActivityType app) {
        // 0 means no icon. Avatar activities such as WALKING fall to the default case.
        int appIconId = 0;
        if (app != null) {
            switch (app) {
                case PHOTO:
                    appIconId = R.drawable.act_photos;
                    break;
                case WATCH: // Videos
                    appIconId = R.drawable.act_videos;
                    break;
                case MUSIC:
                    appIconId = R.drawable.act_music;
                    break;
                case GAME:
                    appIconId = R.drawable.act_games;
                    break;
                case BOOKS:
                    appIconId = R.drawable.act_books;
                    break;
                case BROWSING:
                    appIconId = R.drawable.act_browsing;
                    break;
                case COMMUNICATION:
                    appIconId = R.drawable.act_communication;
                    break;
                case ENTERTAINMENT:
                    appIconId = R.drawable.act_entertainment;
                    break;
                case BOOKMARK:
                    appIconId = R.drawable.journey_lifebookmark;
                    break;
                case AUDIO_BOOKMARK:
                    appIconId = R.drawable.journey_audio_bookmark;
                    break;
                default:
                    break;
            }
        }
        return appIconId;
    }

    /**
     * the resource id of the first avatar image for an activity type.
     * @param type the activity type, representing the icon you want
     * @param profile the user's gender
     * @param isBirthday boolean for if this is this users birthday.
     * @return the resource id of the avatar image. 0 if no icon is found.
     */
    public static int getActivityIcon(final ActivityType type,
                                      final Gender profile,
                                      final boolean isBirthday) {
        int appIconId = 0;
        if (type != null && profile != null) {
            switch (type) {
                case SLEEP:
                    // Element 0 of the same arrays is used, so the icon always matches the first
                    // animation frame. Only an int is read, so no clone is needed.
                    appIconId = profile.equals(Gender.MALE) ? MALE_SLEEPING[0] : FEMALE_SLEEPING[0];
                    break;
                case WALKING:
                    appIconId = profile.equals(Gender.MALE) ? MALE_WALKING[0] : FEMALE_WALKING[0];
                    break;
                case RUNNING:
                    appIconId = profile.equals(Gender.MALE) ? MALE_RUNNING[0] : FEMALE_RUNNING[0];
                    break;
                case IDLE:
                    if (isBirthday) {
                        appIconId = profile.equals(Gender.MALE) ? MALE_STANDING_BIRTHDAY[0] :
                                FEMALE_STANDING_BIRTHDAY[0];
                    } else {
                        appIconId = profile.equals(Gender.MALE) ?
                                MALE_STANDING[0] : FEMALE_STANDING[0];
                    }
                    break;
                case TRANSPORTATION:
                    appIconId = profile.equals(Gender.MALE) ? MALE_TRANSPORT[0]
                            : FEMALE_TRANSPORT[0];
                    break;
                case BICYCLE:
                    appIconId = profile.equals(Gender.MALE) ? MALE_CYCLING[0] : FEMALE_CYCLING[0];
                    break;
                default:
                    break;
            }
        }
        return appIconId;
    }

    /**
     * An array which contains picture resource ids for an activity type.
     * @param type the activity type.
     * @return The array with the picture ids. The array will be empty if no animation is available.
     */
    public static int[] getActivityBackgroundImages(final ActivityType type) {
        int[] activityAnimation;
        // There is no null check here, so a null type throws NullPointerException.
        switch (type) {
            case TRANSPORTATION:
                activityAnimation = BACKGROUND_TRANSPORT.clone();
                break;
            default:
                // Unlike getActivityAnimation, this returns an empty array rather than {0} when
                // there are no frames.
                activityAnimation = new int[]{};
                break;
        }
        return activityAnimation;
    }
}

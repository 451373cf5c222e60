/*
 * Maps the main character's six animations to drawable resource ids for one chosen pack, male or
 * female. The constructor takes that pack's eight resource arrays and copies every id, in order,
 * into one flat array. It also records, for each array, the positions its ids landed at.
 * createFrameSequences then turns those positions into one FrameSequence per ANIM constant: the
 * first five are copied whole, and idle is stitched together from twelve segments chosen through
 * the FRAMES_IDLE index tables. Showing frame f of animation a takes two lookups:
 * getFrameSequence(a).getFrameIndex(f) gives a position, and getAllFrameResIds() at that position
 * gives the drawable id.
 */
package com.velnenor.lifelog.journeyview;

import com.velnenor.lifelog.R;

/**
 * Defines the frame sequences of the main character animations.
 */
public class MainCharacterAnims {

    /** Pack with male animation frames. */
    public static final int RESOURCE_PACK_MALE = 0;
    /** Pack with female animation frames. */
    public static final int RESOURCE_PACK_FEMALE = 1;

    /**
     * Each ANIM value is a slot in mFrameSequences, so the valid range is 0 to 5, bounded by
     * NBR_ANIMS. They are separate from the RES values even where the numbers agree.
     */
    public static final int ANIM_WALK = 0;
    public static final int ANIM_RUN = 1;
    public static final int ANIM_BICYCLE = 2;
    public static final int ANIM_TRANSPORT = 3;
    public static final int ANIM_SLEEP = 4;
    public static final int ANIM_IDLE = 5;

    // Index of the male or female walk resources.
    private static final int RES_WALK = 0;
    // Index of the male or female run resources.
    private static final int RES_RUN = 1;
    // Index of the male or female bicycle resources.
    private static final int RES_BICYCLE = 2;
    /**
     * RES values are positions inside RESOURCES_MALE_ALL and RESOURCES_FEMALE_ALL, so they must
     * match the order those arrays are listed in. Values 0 to 4 line up with ANIM_WALK to
     * ANIM_SLEEP one to one.
     */
    private static final int RES_TRANSPORT = 3;
    private static final int RES_SLEEP = 4;
    /**
     * The three idle resource arrays, 5, 6 and 7, have no ANIM value of their own;
     * createFrameSequences draws on all three to build the single ANIM_IDLE sequence.
     */
    private static final int RES_IDLE_POCKET_HAND = 5;
    private static final int RES_IDLE_TAP_FOOT = 6;
    private static final int RES_IDLE_WAVE_HAND = 7;

    /**
     * 24 frames, 00 to 23; walk, run, bicycle and transport each have 24 frames in both packs.
     */
    private static final int[] RESOURCES_MALE_WALK = new int[]{
            R.drawable.male_walk_00, R.drawable.male_walk_01, R.drawable.male_walk_02,
            R.drawable.male_walk_03, R.drawable.male_walk_04, R.drawable.male_walk_05,
            R.drawable.male_walk_06, R.drawable.male_walk_07, R.drawable.male_walk_08,
            R.drawable.male_walk_09, R.drawable.male_walk_10, R.drawable.male_walk_11,
            R.drawable.male_walk_12, R.drawable.male_walk_13, R.drawable.male_walk_14,
            R.drawable.male_walk_15, R.drawable.male_walk_16, R.drawable.male_walk_17,
            R.drawable.male_walk_18, R.drawable.male_walk_19, R.drawable.male_walk_20,
            R.drawable.male_walk_21, R.drawable.male_walk_22, R.drawable.male_walk_23
    };

    private static final int[] RESOURCES_MALE_RUN = new int[]{
            R.drawable.male_run_00, R.drawable.male_run_01, R.drawable.male_run_02,
            R.drawable.male_run_03, R.drawable.male_run_04, R.drawable.male_run_05,
            R.drawable.male_run_06, R.drawable.male_run_07, R.drawable.male_run_08,
            R.drawable.male_run_09, R.drawable.male_run_10, R.drawable.male_run_11,
            R.drawable.male_run_12, R.drawable.male_run_13, R.drawable.male_run_14,
            R.drawable.male_run_15, R.drawable.male_run_16, R.drawable.male_run_17,
            R.drawable.male_run_18, R.drawable.male_run_19, R.drawable.male_run_20,
            R.drawable.male_run_21, R.drawable.male_run_22, R.drawable.male_run_23
    };

    private static final int[] RESOURCES_MALE_BICYCLE = new int[]{
            R.drawable.male_bicycle_00, R.drawable.male_bicycle_01, R.drawable.male_bicycle_02,
            R.drawable.male_bicycle_03, R.drawable.male_bicycle_04, R.drawable.male_bicycle_05,
            R.drawable.male_bicycle_06, R.drawable.male_bicycle_07, R.drawable.male_bicycle_08,
            R.drawable.male_bicycle_09, R.drawable.male_bicycle_10, R.drawable.male_bicycle_11,
            R.drawable.male_bicycle_12, R.drawable.male_bicycle_13, R.drawable.male_bicycle_14,
            R.drawable.male_bicycle_15, R.drawable.male_bicycle_16, R.drawable.male_bicycle_17,
            R.drawable.male_bicycle_18, R.drawable.male_bicycle_19, R.drawable.male_bicycle_20,
            R.drawable.male_bicycle_21, R.drawable.male_bicycle_22, R.drawable.male_bicycle_23
    };

    private static final int[] RESOURCES_MALE_TRANSPORT = new int[]{
            R.drawable.male_transport_00, R.drawable.male_transport_01, R.drawable.male_transport_02,
            R.drawable.male_transport_03, R.drawable.male_transport_04, R.drawable.male_transport_05,
            R.drawable.male_transport_06, R.drawable.male_transport_07, R.drawable.male_transport_08,
            R.drawable.male_transport_09, R.drawable.male_transport_10, R.drawable.male_transport_11,
            R.drawable.male_transport_12, R.drawable.male_transport_13, R.drawable.male_transport_14,
            R.drawable.male_transport_15, R.drawable.male_transport_16, R.drawable.male_transport_17,
            R.drawable.male_transport_18, R.drawable.male_transport_19, R.drawable.male_transport_20,
            R.drawable.male_transport_21, R.drawable.male_transport_22, R.drawable.male_transport_23
    };

    /**
     * Sleep has 48 frames, 00 to 47, twice the length of the movement animations.
     */
    private static final int[] RESOURCES_MALE_SLEEP = new int[]{
            R.drawable.male_sleep_00, R.drawable.male_sleep_01, R.drawable.male_sleep_02,
            R.drawable.male_sleep_03, R.drawable.male_sleep_04, R.drawable.male_sleep_05,
            R.drawable.male_sleep_06, R.drawable.male_sleep_07, R.drawable.male_sleep_08,
            R.drawable.male_sleep_09, R.drawable.male_sleep_10, R.drawable.male_sleep_11,
            R.drawable.male_sleep_12, R.drawable.male_sleep_13, R.drawable.male_sleep_14,
            R.drawable.male_sleep_15, R.drawable.male_sleep_16, R.drawable.male_sleep_17,
            R.drawable.male_sleep_18, R.drawable.male_sleep_19, R.drawable.male_sleep_20,
            R.drawable.male_sleep_21, R.drawable.male_sleep_22, R.drawable.male_sleep_23,
            R.drawable.male_sleep_24, R.drawable.male_sleep_25, R.drawable.male_sleep_26,
            R.drawable.male_sleep_27, R.drawable.male_sleep_28, R.drawable.male_sleep_29,
            R.drawable.male_sleep_30, R.drawable.male_sleep_31, R.drawable.male_sleep_32,
            R.drawable.male_sleep_33, R.drawable.male_sleep_34, R.drawable.male_sleep_35,
            R.drawable.male_sleep_36, R.drawable.male_sleep_37, R.drawable.male_sleep_38,
            R.drawable.male_sleep_39, R.drawable.male_sleep_40, R.drawable.male_sleep_41,
            R.drawable.male_sleep_42, R.drawable.male_sleep_43, R.drawable.male_sleep_44,
            R.drawable.male_sleep_45, R.drawable.male_sleep_46, R.drawable.male_sleep_47
    };

    /**
     * 43 frames, male_idle_wait_00 to _42, so valid positions are 0 to 42. The FRAMES_IDLE tables
     * used with this array reach up to 42, its last frame.
     */
    private static final int[] RESOURCES_MALE_IDLE_POCKET_HAND = new int[]{
            R.drawable.male_idle_wait_00, R.drawable.male_idle_wait_01, R.drawable.male_idle_wait_02,
            R.drawable.male_idle_wait_03, R.drawable.male_idle_wait_04, R.drawable.male_idle_wait_05,
            R.drawable.male_idle_wait_06, R.drawable.male_idle_wait_07, R.drawable.male_idle_wait_08,
            R.drawable.male_idle_wait_09, R.drawable.male_idle_wait_10, R.drawable.male_idle_wait_11,
            R.drawable.male_idle_wait_12, R.drawable.male_idle_wait_13, R.drawable.male_idle_wait_14,
            R.drawable.male_idle_wait_15, R.drawable.male_idle_wait_16, R.drawable.male_idle_wait_17,
            R.drawable.male_idle_wait_18, R.drawable.male_idle_wait_19, R.drawable.male_idle_wait_20,
            R.drawable.male_idle_wait_21, R.drawable.male_idle_wait_22, R.drawable.male_idle_wait_23,
            R.drawable.male_idle_wait_24, R.drawable.male_idle_wait_25, R.drawable.male_idle_wait_26,
            R.drawable.male_idle_wait_27, R.drawable.male_idle_wait_28, R.drawable.male_idle_wait_29,
            R.drawable.male_idle_wait_30, R.drawable.male_idle_wait_31, R.drawable.male_idle_wait_32,
            R.drawable.male_idle_wait_33, R.drawable.male_idle_wait_34, R.drawable.male_idle_wait_35,
            R.drawable.male_idle_wait_36, R.drawable.male_idle_wait_37, R.drawable.male_idle_wait_38,
            R.drawable.male_idle_wait_39, R.drawable.male_idle_wait_40, R.drawable.male_idle_wait_41,
            R.drawable.male_idle_wait_42
    };

    /**
     * 52 frames taken from male_idle_wait_44 to _95, so position 0 here is wait_44 and position 51
     * is wait_95. The tap-foot tables index 0 to 51.
     */
    private static final int[] RESOURCES_MALE_IDLE_TAP_FOOT = new int[]{
            R.drawable.male_idle_wait_44, R.drawable.male_idle_wait_45, R.drawable.male_idle_wait_46,
            R.drawable.male_idle_wait_47, R.drawable.male_idle_wait_48, R.drawable.male_idle_wait_49,
            R.drawable.male_idle_wait_50, R.drawable.male_idle_wait_51, R.drawable.male_idle_wait_52,
            R.drawable.male_idle_wait_53, R.drawable.male_idle_wait_54, R.drawable.male_idle_wait_55,
            R.drawable.male_idle_wait_56, R.drawable.male_idle_wait_57, R.drawable.male_idle_wait_58,
            R.drawable.male_idle_wait_59, R.drawable.male_idle_wait_60, R.drawable.male_idle_wait_61,
            R.drawable.male_idle_wait_62, R.drawable.male_idle_wait_63, R.drawable.male_idle_wait_64,
            R.drawable.male_idle_wait_65, R.drawable.male_idle_wait_66, R.drawable.male_idle_wait_67,
            R.drawable.male_idle_wait_68, R.drawable.male_idle_wait_69, R.drawable.male_idle_wait_70,
            R.drawable.male_idle_wait_71, R.drawable.male_idle_wait_72, R.drawable.male_idle_wait_73,
            R.drawable.male_idle_wait_74, R.drawable.male_idle_wait_75, R.drawable.male_idle_wait_76,
            R.drawable.male_idle_wait_77, R.drawable.male_idle_wait_78, R.drawable.male_idle_wait_79,
            R.drawable.male_idle_wait_80, R.drawable.male_idle_wait_81, R.drawable.male_idle_wait_82,
            R.drawable.male_idle_wait_83, R.drawable.male_idle_wait_84, R.drawable.male_idle_wait_85,
            R.drawable.male_idle_wait_86, R.drawable.male_idle_wait_87, R.drawable.male_idle_wait_88,
            R.drawable.male_idle_wait_89, R.drawable.male_idle_wait_90, R.drawable.male_idle_wait_91,
            R.drawable.male_idle_wait_92, R.drawable.male_idle_wait_93, R.drawable.male_idle_wait_94,
            R.drawable.male_idle_wait_95
    };

    /**
     * 41 frames, wave_00 to wave_40, giving positions 0 to 40 as used by FRAMES_IDLE_WAVE_HAND.
     */
    private static final int[] RESOURCES_MALE_IDLE_WAVE_HAND = new int[]{
            R.drawable.male_idle_wave_00, R.drawable.male_idle_wave_01, R.drawable.male_idle_wave_02,
            R.drawable.male_idle_wave_03, R.drawable.male_idle_wave_04, R.drawable.male_idle_wave_05,
            R.drawable.male_idle_wave_06, R.drawable.male_idle_wave_07, R.drawable.male_idle_wave_08,
            R.drawable.male_idle_wave_09, R.drawable.male_idle_wave_10, R.drawable.male_idle_wave_11,
            R.drawable.male_idle_wave_12, R.drawable.male_idle_wave_13, R.drawable.male_idle_wave_14,
            R.drawable.male_idle_wave_15, R.drawable.male_idle_wave_16, R.drawable.male_idle_wave_17,
            R.drawable.male_idle_wave_18, R.drawable.male_idle_wave_19, R.drawable.male_idle_wave_20,
            R.drawable.male_idle_wave_21, R.drawable.male_idle_wave_22, R.drawable.male_idle_wave_23,
            R.drawable.male_idle_wave_24, R.drawable.male_idle_wave_25, R.drawable.male_idle_wave_26,
            R.drawable.male_idle_wave_27, R.drawable.male_idle_wave_28, R.drawable.male_idle_wave_29,
            R.drawable.male_idle_wave_30, R.drawable.male_idle_wave_31, R.drawable.male_idle_wave_32,
            R.drawable.male_idle_wave_33, R.drawable.male_idle_wave_34, R.drawable.male_idle_wave_35,
            R.drawable.male_idle_wave_36, R.drawable.male_idle_wave_37, R.drawable.male_idle_wave_38,
            R.drawable.male_idle_wave_39, R.drawable.male_idle_wave_40
    };

    /**
     * Every female array has the same length as its male counterpart (24, 24, 24, 24, 48, 43, 52,
     * 41), so the same FRAMES_IDLE tables and createFrameSequences work for either pack.
     */
    private static final int[] RESOURCES_FEMALE_WALK = new int[]{
            R.drawable.female_walk_00, R.drawable.female_walk_01, R.drawable.female_walk_02,
            R.drawable.female_walk_03, R.drawable.female_walk_04, R.drawable.female_walk_05,
            R.drawable.female_walk_06, R.drawable.female_walk_07, R.drawable.female_walk_08,
            R.drawable.female_walk_09, R.drawable.female_walk_10, R.drawable.female_walk_11,
            R.drawable.female_walk_12, R.drawable.female_walk_13, R.drawable.female_walk_14,
            R.drawable.female_walk_15, R.drawable.female_walk_16, R.drawable.female_walk_17,
            R.drawable.female_walk_18, R.drawable.female_walk_19, R.drawable.female_walk_20,
            R.drawable.female_walk_21, R.drawable.female_walk_22, R.drawable.female_walk_23
    };

    private static final int[] RESOURCES_FEMALE_RUN = new int[]{
            R.drawable.female_run_00, R.drawable.female_run_01, R.drawable.female_run_02,
            R.drawable.female_run_03, R.drawable.female_run_04, R.drawable.female_run_05,
            R.drawable.female_run_06, R.drawable.female_run_07, R.drawable.female_run_08,
            R.drawable.female_run_09, R.drawable.female_run_10, R.drawable.female_run_11,
            R.drawable.female_run_12, R.drawable.female_run_13, R.drawable.female_run_14,
            R.drawable.female_run_15, R.drawable.female_run_16, R.drawable.female_run_17,
            R.drawable.female_run_18, R.drawable.female_run_19, R.drawable.female_run_20,
            R.drawable.female_run_21, R.drawable.female_run_22, R.drawable.female_run_23
    };

    private static final int[] RESOURCES_FEMALE_BICYCLE = new int[]{
            R.drawable.female_bicycle_00, R.drawable.female_bicycle_01, R.drawable.female_bicycle_02,
            R.drawable.female_bicycle_03, R.drawable.female_bicycle_04, R.drawable.female_bicycle_05,
            R.drawable.female_bicycle_06, R.drawable.female_bicycle_07, R.drawable.female_bicycle_08,
            R.drawable.female_bicycle_09, R.drawable.female_bicycle_10, R.drawable.female_bicycle_11,
            R.drawable.female_bicycle_12, R.drawable.female_bicycle_13, R.drawable.female_bicycle_14,
            R.drawable.female_bicycle_15, R.drawable.female_bicycle_16, R.drawable.female_bicycle_17,
            R.drawable.female_bicycle_18, R.drawable.female_bicycle_19, R.drawable.female_bicycle_20,
            R.drawable.female_bicycle_21, R.drawable.female_bicycle_22, R.drawable.female_bicycle_23
    };

    private static final int[] RESOURCES_FEMALE_TRANSPORT = new int[]{
            R.drawable.female_transport_00, R.drawable.female_transport_01, R.drawable.female_transport_02,
            R.drawable.female_transport_03, R.drawable.female_transport_04, R.drawable.female_transport_05,
            R.drawable.female_transport_06, R.drawable.female_transport_07, R.drawable.female_transport_08,
            R.drawable.female_transport_09, R.drawable.female_transport_10, R.drawable.female_transport_11,
            R.drawable.female_transport_12, R.drawable.female_transport_13, R.drawable.female_transport_14,
            R.drawable.female_transport_15, R.drawable.female_transport_16, R.drawable.female_transport_17,
            R.drawable.female_transport_18, R.drawable.female_transport_19, R.drawable.female_transport_20,
            R.drawable.female_transport_21, R.drawable.female_transport_22, R.drawable.female_transport_23
    };

    private static final int[] RESOURCES_FEMALE_SLEEP = new int[]{
            R.drawable.female_sleep_00, R.drawable.female_sleep_01, R.drawable.female_sleep_02,
            R.drawable.female_sleep_03, R.drawable.female_sleep_04, R.drawable.female_sleep_05,
            R.drawable.female_sleep_06, R.drawable.female_sleep_07, R.drawable.female_sleep_08,
            R.drawable.female_sleep_09, R.drawable.female_sleep_10, R.drawable.female_sleep_11,
            R.drawable.female_sleep_12, R.drawable.female_sleep_13, R.drawable.female_sleep_14,
            R.drawable.female_sleep_15, R.drawable.female_sleep_16, R.drawable.female_sleep_17,
            R.drawable.female_sleep_18, R.drawable.female_sleep_19, R.drawable.female_sleep_20,
            R.drawable.female_sleep_21, R.drawable.female_sleep_22, R.drawable.female_sleep_23,
            R.drawable.female_sleep_24, R.drawable.female_sleep_25, R.drawable.female_sleep_26,
            R.drawable.female_sleep_27, R.drawable.female_sleep_28, R.drawable.female_sleep_29,
            R.drawable.female_sleep_30, R.drawable.female_sleep_31, R.drawable.female_sleep_32,
            R.drawable.female_sleep_33, R.drawable.female_sleep_34, R.drawable.female_sleep_35,
            R.drawable.female_sleep_36, R.drawable.female_sleep_37, R.drawable.female_sleep_38,
            R.drawable.female_sleep_39, R.drawable.female_sleep_40, R.drawable.female_sleep_41,
            R.drawable.female_sleep_42, R.drawable.female_sleep_43, R.drawable.female_sleep_44,
            R.drawable.female_sleep_45, R.drawable.female_sleep_46, R.drawable.female_sleep_47
    };

    private static final int[] RESOURCES_FEMALE_IDLE_POCKET_HAND = new int[]{
            R.drawable.female_idle_wait_00, R.drawable.female_idle_wait_01, R.drawable.female_idle_wait_02,
            R.drawable.female_idle_wait_03, R.drawable.female_idle_wait_04, R.drawable.female_idle_wait_05,
            R.drawable.female_idle_wait_06, R.drawable.female_idle_wait_07, R.drawable.female_idle_wait_08,
            R.drawable.female_idle_wait_09, R.drawable.female_idle_wait_10, R.drawable.female_idle_wait_11,
            R.drawable.female_idle_wait_12, R.drawable.female_idle_wait_13, R.drawable.female_idle_wait_14,
            R.drawable.female_idle_wait_15, R.drawable.female_idle_wait_16, R.drawable.female_idle_wait_17,
            R.drawable.female_idle_wait_18, R.drawable.female_idle_wait_19, R.drawable.female_idle_wait_20,
            R.drawable.female_idle_wait_21, R.drawable.female_idle_wait_22, R.drawable.female_idle_wait_23,
            R.drawable.female_idle_wait_24, R.drawable.female_idle_wait_25, R.drawable.female_idle_wait_26,
            R.drawable.female_idle_wait_27, R.drawable.female_idle_wait_28, R.drawable.female_idle_wait_29,
            R.drawable.female_idle_wait_30, R.drawable.female_idle_wait_31, R.drawable.female_idle_wait_32,
            R.drawable.female_idle_wait_33, R.drawable.female_idle_wait_34, R.drawable.female_idle_wait_35,
            R.drawable.female_idle_wait_36, R.drawable.female_idle_wait_37, R.drawable.female_idle_wait_38,
            R.drawable.female_idle_wait_39, R.drawable.female_idle_wait_40, R.drawable.female_idle_wait_41,
            R.drawable.female_idle_wait_42
    };

    private static final int[] RESOURCES_FEMALE_IDLE_TAP_FOOT = new int[]{
            R.drawable.female_idle_wait_44, R.drawable.female_idle_wait_45, R.drawable.female_idle_wait_46,
            R.drawable.female_idle_wait_47, R.drawable.female_idle_wait_48, R.drawable.female_idle_wait_49,
            R.drawable.female_idle_wait_50, R.drawable.female_idle_wait_51, R.drawable.female_idle_wait_52,
            R.drawable.female_idle_wait_53, R.drawable.female_idle_wait_54, R.drawable.female_idle_wait_55,
            R.drawable.female_idle_wait_56, R.drawable.female_idle_wait_57, R.drawable.female_idle_wait_58,
            R.drawable.female_idle_wait_59, R.drawable.female_idle_wait_60, R.drawable.female_idle_wait_61,
            R.drawable.female_idle_wait_62, R.drawable.female_idle_wait_63, R.drawable.female_idle_wait_64,
            R.drawable.female_idle_wait_65, R.drawable.female_idle_wait_66, R.drawable.female_idle_wait_67,
            R.drawable.female_idle_wait_68, R.drawable.female_idle_wait_69, R.drawable.female_idle_wait_70,
            R.drawable.female_idle_wait_71, R.drawable.female_idle_wait_72, R.drawable.female_idle_wait_73,
            R.drawable.female_idle_wait_74, R.drawable.female_idle_wait_75, R.drawable.female_idle_wait_76,
            R.drawable.female_idle_wait_77, R.drawable.female_idle_wait_78, R.drawable.female_idle_wait_79,
            R.drawable.female_idle_wait_80, R.drawable.female_idle_wait_81, R.drawable.female_idle_wait_82,
            R.drawable.female_idle_wait_83, R.drawable.female_idle_wait_84, R.drawable.female_idle_wait_85,
            R.drawable.female_idle_wait_86, R.drawable.female_idle_wait_87, R.drawable.female_idle_wait_88,
            R.drawable.female_idle_wait_89, R.drawable.female_idle_wait_90, R.drawable.female_idle_wait_91,
            R.drawable.female_idle_wait_92, R.drawable.female_idle_wait_93, R.drawable.female_idle_wait_94,
            R.drawable.female_idle_wait_95
    };

    private static final int[] RESOURCES_FEMALE_IDLE_WAVE_HAND = new int[]{
            R.drawable.female_idle_wave_00, R.drawable.female_idle_wave_01, R.drawable.female_idle_wave_02,
            R.drawable.female_idle_wave_03, R.drawable.female_idle_wave_04, R.drawable.female_idle_wave_05,
            R.drawable.female_idle_wave_06, R.drawable.female_idle_wave_07, R.drawable.female_idle_wave_08,
            R.drawable.female_idle_wave_09, R.drawable.female_idle_wave_10, R.drawable.female_idle_wave_11,
            R.drawable.female_idle_wave_12, R.drawable.female_idle_wave_13, R.drawable.female_idle_wave_14,
            R.drawable.female_idle_wave_15, R.drawable.female_idle_wave_16, R.drawable.female_idle_wave_17,
            R.drawable.female_idle_wave_18, R.drawable.female_idle_wave_19, R.drawable.female_idle_wave_20,
            R.drawable.female_idle_wave_21, R.drawable.female_idle_wave_22, R.drawable.female_idle_wave_23,
            R.drawable.female_idle_wave_24, R.drawable.female_idle_wave_25, R.drawable.female_idle_wave_26,
            R.drawable.female_idle_wave_27, R.drawable.female_idle_wave_28, R.drawable.female_idle_wave_29,
            R.drawable.female_idle_wave_30, R.drawable.female_idle_wave_31, R.drawable.female_idle_wave_32,
            R.drawable.female_idle_wave_33, R.drawable.female_idle_wave_34, R.drawable.female_idle_wave_35,
            R.drawable.female_idle_wave_36, R.drawable.female_idle_wave_37, R.drawable.female_idle_wave_38,
            R.drawable.female_idle_wave_39, R.drawable.female_idle_wave_40
    };

    /**
     * Holds the eight male arrays in RES order. With the lengths above it totals 280 ids, which is
     * the size mAllFrameResIds gets for this pack.
     */
    private static final int[][] RESOURCES_MALE_ALL;

    static {
        // Filled in a static block placed after the array fields, so when it runs every
        // per-animation array already holds its values and none is still null.
        RESOURCES_MALE_ALL = new int[][]{
                RESOURCES_MALE_WALK, RESOURCES_MALE_RUN, RESOURCES_MALE_BICYCLE,
                RESOURCES_MALE_TRANSPORT, RESOURCES_MALE_SLEEP, RESOURCES_MALE_IDLE_POCKET_HAND,
                RESOURCES_MALE_IDLE_TAP_FOOT, RESOURCES_MALE_IDLE_WAVE_HAND
        };
    }

    /**
     * Number of ANIM slots. It counts animations, not the eight resource arrays, because the three
     * idle arrays collapse into ANIM_IDLE.
     */
    private static final int NBR_ANIMS = 6;
    private static final int[][] RESOURCES_FEMALE_ALL;

    static {
        // Same order as RESOURCES_MALE_ALL, so each RES value picks the matching animation in
        // either pack.
        RESOURCES_FEMALE_ALL = new int[][]{
                RESOURCES_FEMALE_WALK, RESOURCES_FEMALE_RUN, RESOURCES_FEMALE_BICYCLE,
                RESOURCES_FEMALE_TRANSPORT, RESOURCES_FEMALE_SLEEP,
                RESOURCES_FEMALE_IDLE_POCKET_HAND, RESOURCES_FEMALE_IDLE_TAP_FOOT,
                RESOURCES_FEMALE_IDLE_WAVE_HAND
        };
    }

    /**
     * 24 entries, all at position 0 of the pocket-hand array, which holds the first pocket-hand
     * frame still for the length of the segment.
     */
    private static final int[] FRAMES_IDLE_ONE_SEC = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * 24 entries, all at position 42, the last pocket-hand frame. With the male pack each entry
     * resolves to flat index 144 + 42 = 186.
     */
    private static final int[] FRAMES_IDLE_POCKETED_ONE_SEC = new int[]{42, 42, 42, 42, 42, 42,
            42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42};
    /* The values of the animation frames in this array represent the index of the
     * resource in the male or female IDLE_POCKET_HAND resource array defined above. */
    private static final int[] FRAMES_IDLE_POCKET_HAND = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
            33, 34, 35, 36, 37, 38, 39, 40, 41, 42};
    /**
     * The pocket-hand run played backwards, 42 down to 0, 43 entries. It starts from the frame
     * that POCKETED_ONE_SEC holds.
     */
    private static final int[] FRAMES_IDLE_UNPOCKET_HAND = new int[]{42, 41, 40, 39, 38, 37, 36,
            35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14,
            13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
    /**
     * Plays the whole tap-foot array forward, positions 0 to 51, 52 entries.
     */
    private static final int[] FRAMES_IDLE_TAP_FOOT_1 = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
            33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51};
    /**
     * The tap-foot array backwards, 51 down to 0, 52 entries; it opens the idle sequence.
     */
    private static final int[] FRAMES_IDLE_TAP_FOOT_2 = new int[]{51, 50, 49, 48, 47, 46, 45, 44,
            43, 42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22,
            21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
    /**
     * Goes back from 51 to 32, then forward again from 33 to 51, 39 entries in all, so it starts
     * and ends on tap-foot position 51.
     */
    private static final int[] FRAMES_IDLE_TAP_FOOT_3 = new int[]{51, 50, 49, 48, 47, 46, 45, 44,
            43, 42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42,
            43, 44, 45, 46, 47, 48, 49, 50, 51};
    /**
     * Plays wave positions 0 to 40 forward, then 19 down to 1, 60 entries. It stops at 1, and the
     * next ANIM_IDLE segment begins at pocket-hand position 0.
     */
    private static final int[] FRAMES_IDLE_WAVE_HAND = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
            33, 34, 35, 36, 37, 38, 39, 40, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5,
            4, 3, 2, 1};

    /**
     * One flat array of drawable ids for the chosen pack, 280 entries for either pack. Every value
     * stored in a FrameSequence built here is a position in this array.
     */
    protected final int[] mAllFrameResIds;
    /**
     * Indexed by the ANIM constants, NBR_ANIMS entries; set once by createFrameSequences, called
     * from the constructor.
     */
    protected FrameSequence[] mFrameSequences;

    /**
     * Creates a {@link MainCharacterAnims} instance.
     *
     * @param resourcePack Selects the resource for the animation, from RESOURCE PACK constants.
     */
    public MainCharacterAnims(final int resourcePack) {
        final int[][] resSequences;
        // Any value other than RESOURCE_PACK_MALE, not only RESOURCE_PACK_FEMALE, selects the
        // female arrays.
        if (resourcePack == RESOURCE_PACK_MALE) {
            resSequences = RESOURCES_MALE_ALL;
        } else {
            resSequences = RESOURCES_FEMALE_ALL;
        }

        // One entry per resource array, so 8 for either pack, and resourceSequences gets the same
        // number of rows.
        final int nbrSequences = resSequences.length;
        // The first pass sums the array lengths so the flat array can be allocated once at its
        // final size, 280 for either pack.
        int nbrFrameResIds = 0;
        for (final int[] resSequence : resSequences) {
            nbrFrameResIds += resSequence.length;
        }

        // Sized exactly to the sum, so the fill loop below writes every slot once with no gaps or
        // spare entries.
        mAllFrameResIds = new int[nbrFrameResIds];
        // Mirrors the shape of resSequences, but stores positions in mAllFrameResIds instead of
        // drawable ids.
        final int[][] resourceSequences = new int[nbrSequences][];

        // frameIndex runs across all arrays without resetting, so positions keep rising. Male walk
        // gets 0 to 23, run 24 to 47, bicycle 48 to 71, transport 72 to 95, sleep 96 to 143,
        // pocket hand 144 to 186, tap foot 187 to 238 and wave 239 to 279.
        int frameIndex = 0;
        for (int i = 0; i < nbrSequences; i++) {
            final int[] resSequence = resSequences[i];
            final int nbrFramesInSequence = resSequence.length;
            resourceSequences[i] = new int[nbrFramesInSequence];
            for (int j = 0; j < nbrFramesInSequence; j++) {
                mAllFrameResIds[frameIndex] = resSequence[j];
                // The post-increment stores the position the id was just written to, then advances
                // to the next free slot.
                resourceSequences[i][j] = frameIndex++;
            }
        }

        // Runs after both loops so every per-array position list is complete when the sequences
        // are built from it.
        createFrameSequences(resourceSequences);
    }

    /**
     * resourceIndices holds, for each RES value, the flat positions of that array's frames. The
     * method turns them into one FrameSequence per ANIM slot.
     */
    private void createFrameSequences(final int[][] resourceIndices) {
        // Replaces any earlier array, so every slot from 0 to NBR_ANIMS - 1 must be filled below.
        mFrameSequences = new FrameSequence[NBR_ANIMS];
        // The five single-array animations take their position lists whole through the
        // one-argument constructor. With the male pack, walk plays positions 0 to 23 in order.
        mFrameSequences[ANIM_WALK] = new FrameSequence(resourceIndices[RES_WALK]);
        mFrameSequences[ANIM_RUN] = new FrameSequence(resourceIndices[RES_RUN]);
        mFrameSequences[ANIM_BICYCLE] = new FrameSequence(resourceIndices[RES_BICYCLE]);
        mFrameSequences[ANIM_TRANSPORT] = new FrameSequence(resourceIndices[RES_TRANSPORT]);
        mFrameSequences[ANIM_SLEEP] = new FrameSequence(resourceIndices[RES_SLEEP]);
        // Idle starts empty and grows by twelve appended segments. Each addFrames call picks
        // positions from one idle resource array using the given FRAMES_IDLE table, so the order
        // of these calls is the order they play. The total is 52+24+43+24+43+52+24+39+24+43+60+43
        // = 471 frames.
        mFrameSequences[ANIM_IDLE] = new FrameSequence();
        // First segment: tap-foot positions 51 down to 0, which with the male pack are flat
        // positions 238 down to 187.
        mFrameSequences[ANIM_IDLE].addFrames(FRAMES_IDLE_TAP_FOOT_2,
                resourceIndices[RES_IDLE_TAP_FOOT]);
        // Holds the last pocket-hand frame for 24 entries; the next segment then unwinds from that
        // same position 42 down to 0.
        mFrameSequences[ANIM_IDLE].addFrames(FRAMES_IDLE_POCKETED_ONE_SEC,
                resourceIndices[RES_IDLE_POCKET_HAND]);
        mFrameSequences[ANIM_IDLE].addFrames(FRAMES_IDLE_UNPOCKET_HAND,
                resourceIndices[RES_IDLE_POCKET_HAND]);
        mFrameSequences[ANIM_IDLE].addFrames(FRAMES_IDLE_ONE_SEC,
                resourceIndices[RES_IDLE_POCKET_HAND]);
        mFrameSequences[ANIM_IDLE].addFrames(FRAMES_IDLE_POCKET_HAND,
                resourceIndices[RES_IDLE_POCKET_HAND]);
        mFrameSequences[ANIM_IDLE].addFrames(FRAMES_IDLE_TAP_FOOT_1,
                resourceIndices[RES_IDLE_TAP_FOOT]);
        mFrameSequences[ANIM_IDLE].addFrames(FRAMES_IDLE_POCKETED_ONE_SEC,
                resourceIndices[RES_IDLE_POCKET_HAND]);
        // This segment begins and ends at tap-foot position 51, and is followed by another
        // 24-entry hold on pocket-hand position 42.
        mFrameSequences[ANIM_IDLE].addFrames(FRAMES_IDLE_TAP_FOOT_3,
                resourceIndices[RES_IDLE_TAP_FOOT]);
        mFrameSequences[ANIM_IDLE].addFrames(FRAMES_IDLE_POCKETED_ONE_SEC,
                resourceIndices[RES_IDLE_POCKET_HAND]);
        mFrameSequences[ANIM_IDLE].addFrames(FRAMES_IDLE_UNPOCKET_HAND,
                resourceIndices[RES_IDLE_POCKET_HAND]);
        // Wave segment of 60 entries, mapped through the wave array's positions, 239 to 279 with
        // the male pack.
        mFrameSequences[ANIM_IDLE].addFrames(FRAMES_IDLE_WAVE_HAND,
                resourceIndices[RES_IDLE_WAVE_HAND]);
        // The final segment ends on pocket-hand position 42, the same position the
        // POCKETED_ONE_SEC holds repeat.
        mFrameSequences[ANIM_IDLE].addFrames(FRAMES_IDLE_POCKET_HAND,
                resourceIndices[RES_IDLE_POCKET_HAND]);
    }

    /**
     * Returns an array of all frames resource IDs.
     *
     * @return All frames resource IDs for all animations
     */
    public int[] getAllFrameResIds() {
        // Returns the stored array itself, not a copy, so a change a caller makes to it alters
        // what every later lookup sees.
        return mAllFrameResIds;
    }

    /**
     * Returns a frame sequence.
     *
     * @param anim The animation frame sequence, this selection is made by the provided
     *             ANIM constants in this class
     *
     * @return Frame sequence for corresponding animation
     */
    public FrameSequence getFrameSequence(final int anim) {
        // anim must be one of the ANIM constants, 0 to 5; any other value throws
        // ArrayIndexOutOfBoundsException.
        return mFrameSequences[anim];
    }

    /**
     * Class defining a frame sequence and helper methods for building the sequence.
     */
    public static class FrameSequence {

        /**
         * In this class the values are positions in mAllFrameResIds. The field stays null until
         * the first addFrames call.
         */
        private int[] mFrameIndices;


        /**
         * Creates a FrameSequence with no frame indices.
         */
        public FrameSequence() {
        }

        /**
         * Creates a FrameSequence with the provided frame indices.
         *
         * @param frameIndices Frame indices that shall define this sequence.
         */
        public FrameSequence(final int[] frameIndices) {
            // Delegates to addFrames, which copies the values into a new array, so later changes
            // to the argument do not reach this sequence.
            addFrames(frameIndices);
        }

        /**
         * Add more frame indices to this sequence.
         *
         * @param frameIndices Array of frame indices to add.
         */
        public void addFrames(final int[] frameIndices) {
            // Grows by allocation: a new array of old plus new length, with the old values copied
            // to the front and the new ones after. A null field counts as length 0. Appending 24
            // values to 52 existing yields 76.
            final int[] prevIndices = mFrameIndices;
            final int prevNbrIndices = prevIndices != null ? prevIndices.length : 0;
            // frameIndices must not be null, because reading its length would throw
            // NullPointerException.
            mFrameIndices = new int[prevNbrIndices + frameIndices.length];
            if (prevIndices != null) {
                System.arraycopy(prevIndices, 0, mFrameIndices, 0, prevNbrIndices);
            }
            // Copies the values unchanged, unlike the two-argument form, which maps them through
            // another array.
            System.arraycopy(frameIndices, 0, mFrameIndices, prevNbrIndices, frameIndices.length);
        }

        /**
         * Add more frame indices to this sequence.
         *
         * @param sequence Indices for how to pick the frame indices to add, from the provided
         *                 frameIndices array.
         * @param frameIndices Array of frame indices, from this array frames will be picked in the
         *                     order and way specified in the provided sequence array.
         */
        public void addFrames(final int[] sequence, final int[] frameIndices) {
            // Same growth as the one-argument form, but each appended value is looked up, because
            // sequence holds positions into frameIndices. With the male pack the pocket-hand list
            // is 144 to 186, so sequence value 42 appends 186 and value 0 appends 144.
            final int[] prevIndices = mFrameIndices;
            final int prevNbrIndices = prevIndices != null ? prevIndices.length : 0;
            // The new length depends on sequence.length, not frameIndices.length, so a short table
            // can repeat or skip entries of a longer list.
            mFrameIndices = new int[prevNbrIndices + sequence.length];
            if (prevIndices != null) {
                System.arraycopy(prevIndices, 0, mFrameIndices, 0, prevNbrIndices);
            }
            for (int i = 0; i < sequence.length; i++) {
                // Every sequence value must lie within 0 to frameIndices.length - 1, otherwise
                // ArrayIndexOutOfBoundsException is thrown.
                mFrameIndices[prevNbrIndices + i] = frameIndices[sequence[i]];
            }
        }

        /**
         * Returns the internal array itself, which is null if no frames were ever added.
         */
        public int[] getFrameIndices() {
            return mFrameIndices;
        }

        /**
         * frame must be 0 to getNbrFrames() - 1. The result is a position in the flat resource
         * array, not a drawable id; for male walk, frame 3 gives 3, which getAllFrameResIds
         * resolves to male_walk_03.
         */
        public int getFrameIndex(final int frame) {
            return mFrameIndices[frame];
        }

        /**
         * Throws NullPointerException on a sequence built with the no-argument constructor that
         * was never given frames. For ANIM_IDLE it returns 471.
         */
        public int getNbrFrames() {
            return mFrameIndices.length;
        }
    }
}

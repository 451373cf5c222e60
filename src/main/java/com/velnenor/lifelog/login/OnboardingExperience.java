/*
 * Picks one onboarding variant per device by matching the Android ID, or a debug override when one
 * is set, against three fixed patterns checked in order. An ID that matches none of them gets
 * EXPERIENCE_INTRO_ONCE.
 */
package com.velnenor.lifelog.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.debug.DebugUtils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

enum OnboardingExperience {
    EXPERIENCE_INTRO_ONCE,
    EXPERIENCE_TRY_IT_OUT,
    EXPERIENCE_NO_INTRO,
    EXPERIENCE_ALWAYS_INTRO;

    /* The Android ID is matched against these; examples: "abcde" matches "a.*" and "ab.*" */

    private static final String ALWAYS_INTRODUCTION_REGEX = "c.*";
    private static final String NO_INTRODUCTION_REGEX = "d.*";
    private static final String TRY_IT_OUT_REGEX = "e.*";

    @SuppressLint("HardwareIds")
    public static OnboardingExperience getExperience(Context context) {
        // A non-empty override replaces the real ID; a null or empty override falls back to the
        // secure settings value.
        String overrideAndroidID = DebugUtils.getOverrideLoggedOutAndroidID(context);
        String androidID = !TextUtils.isEmpty(overrideAndroidID) ? overrideAndroidID :
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The checks run in this order, and the first match wins. Example: "d41" skips "e.*",
        // matches "d.*" and gives EXPERIENCE_NO_INTRO, while "f00" matches none and falls through
        // to EXPERIENCE_INTRO_ONCE.
        if (matchRegex(androidID, TRY_IT_OUT_REGEX)) {
            return EXPERIENCE_TRY_IT_OUT;
        }
        if (matchRegex(androidID, NO_INTRODUCTION_REGEX)) {
            return EXPERIENCE_NO_INTRO;
        }
        if (matchRegex(androidID, ALWAYS_INTRODUCTION_REGEX)) {
            return EXPERIENCE_ALWAYS_INTRO;
        }
        return EXPERIENCE_INTRO_ONCE;
    }

    private static boolean matchRegex(String androidID, String androidIDRegex) {
        try {
            // matches() needs the whole ID to fit, so each pattern's ".*" covers the rest of the
            // ID. The pattern is compiled on every call, and a syntax error is logged and counts
            // as no match.
            return Pattern.compile(androidIDRegex).matcher(androidID).matches();
        } catch (PatternSyntaxException e) {
            Logger.e("OnboardingExperience: Bad regex " + androidIDRegex);
            return false;
        }
    }
}

package com.velnenor.flix.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

/**
 * Class that transforms units to dp depending on the display resolution.
 * This class is using a baseline screen resolution of 1920x1080, which corresponds to density
 * independent pixel scale factor 3.0 (=dp).
 */
public class U {

    /**
     * These fields are process-wide, and each setup() call with a non-null context overwrites
     * them. All four stay zero or null until then.
     */
    private static float sDisplayWidthScaling;
    private static float sDisplayHeightScaling;
    private static float sDisplayScaling;
    private static DisplayMetrics sDisplayMetrics;

    /**
     * This is a portrait baseline. setup() compares the shorter side to BASELINE_WIDTH and the
     * longer side to BASELINE_HEIGHT.
     */
    private static final float BASELINE_WIDTH = 1080.0f; // 1080 pixels.
    private static final float BASELINE_HEIGHT = 1920.0f; // 1920 pixels.
    /**
     * The baseline density is 3.0, so adp of one third of a baseline value gives the same pixels
     * on a baseline display.
     */
    private static final float DP_TO_ADP = 1.0f / 3.0f; // 1/3 = 160/480.

    /**
     * grid() unit, against which local display units can be matched. Literals should be multiples
     * of this unit. <em>Rather use grid() than this member.</em>
     */
    public static int GRID;

    /**
     * Initialize the units.
     * Must be called at least once before using this class.
     * @param context Context used to find the current configuration.
     */
    public static void setup(Context context) {
        // With a null context nothing is set, so the scaled getters return 0 and GRID stays 0.
        if (context != null) {
            // Get physical display size.
            WindowManager windowManager = (WindowManager)context
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int width, height;
            try {
                // Get real display size.
                Point realSize = new Point();
                // The real size includes system decorations. The fallback size leaves them out, so
                // all three factors come out no larger than with the real size.
                display.getRealSize(realSize);
                width = realSize.x;
                height = realSize.y;
            } catch (Exception e) {
                // Real display not supported, fall back to visible.
                // This will most likely be wrong.
                width = display.getWidth();
                height = display.getHeight();
            }

            // Using min and max makes the factors the same in either orientation. For 720x1280:
            // 720 / 1080 = 0.667 and 1280 / 1920 = 0.667. For 1440x2560 the area factor is
            // sqrt(3686400 / 2073600) = 1.333.
            sDisplayWidthScaling = Math.min(width, height) / BASELINE_WIDTH;
            sDisplayHeightScaling = Math.max(width, height) / BASELINE_HEIGHT;

            // Scale by the square root of the display area relative to the baseline area.
            sDisplayScaling = (float)Math.sqrt(width * height / (BASELINE_WIDTH * BASELINE_HEIGHT));

            sDisplayMetrics = new DisplayMetrics();
            display.getMetrics(sDisplayMetrics);

            // This must follow getMetrics(), since adpi() reads sDisplayMetrics. At density 3.0,
            // GRID is 48.
            GRID = adpi(16);
        }
    }

    /**
     * Get current scaling factor relative baseline width.
     * @return Scaling factor.
     */
    public static float getDisplayWidthScaling() {
        return sDisplayWidthScaling;
    }

    /**
     * Get current scaling factor relative baseline height.
     * @return Scaling factor.
     */
    public static float getDisplayHeightScaling() {
        return sDisplayHeightScaling;
    }

    /**
     * Get current scaling factor relative baseline pixel size related to the display area.
     * @return Scaling factor.
     */
    public static float getDisplayScaling() {
        return sDisplayScaling;
    }

    /**
     * The #GRID unit times 1. The mother of all '1'. <em>Use instead of #GRID</em>
     * Note that by deriving layout values from grid() you will get "magic" cancellation effects;
     * when grid goes up, layout scales nicely.
     */
    public static int grid() {
        return GRID;
    }

    /**
     * A multiple of the #GRID unit. For instance, <code>grid(3)</code> is three times the
     * size of the <code>grid(1)</code>. Note that by deriving layout values from grid() you
     * will get "magic" cancellation effects; when grid goes up, layout scales nicely.
     */
    public static int grid(float multiplier) {
        // The result is rounded once after multiplying, so with GRID 48, grid(0.5) is 24 and
        // grid(1.5) is 72.
        return Math.round(GRID*multiplier);
    }

    /**
     * Return scaled DPs (device pixel (wp)).
     */
    public static float wp(float dp) {
        if (FlixConfiguration.sDebugEnabled) {
            // sDisplayScaling is zero only before a setup() with a context, so it serves as the
            // not-initialized marker. The warning does not stop the computation.
            if (sDisplayScaling == 0) {
                FlixUsageWarnings.LayoutWarnings.unitsNotInitialized();
            }
        }
        return dp * sDisplayWidthScaling;
    }

    /**
     * Return scaled DPs (device pixel (wp)) as an integer (rounded).
     */
    public static int wpi(float dp) {
        if (FlixConfiguration.sDebugEnabled) {
            if (sDisplayScaling == 0) {
                FlixUsageWarnings.LayoutWarnings.unitsNotInitialized();
            }
        }
        float scaled = dp * sDisplayWidthScaling;
        return Math.round(scaled);
    }

    /**
     * Return scaled DPs (device pixel (hp)).
     */
    public static float hp(float dp) {
        if (FlixConfiguration.sDebugEnabled) {
            if (sDisplayScaling == 0) {
                FlixUsageWarnings.LayoutWarnings.unitsNotInitialized();
            }
        }
        return dp * sDisplayHeightScaling;
    }

    /**
     * Return scaled DPs (device pixel (hp)) as an integer (rounded).
     */
    public static int hpi(float dp) {
        if (FlixConfiguration.sDebugEnabled) {
            if (sDisplayScaling == 0) {
                FlixUsageWarnings.LayoutWarnings.unitsNotInitialized();
            }
        }
        float scaled = dp * sDisplayHeightScaling;
        return Math.round(scaled);
    }

    /**
     * Return scaled DPs (device pixel (dp)).
     */
    public static float dp(float dp) {
        if (FlixConfiguration.sDebugEnabled) {
            if (sDisplayScaling == 0) {
                FlixUsageWarnings.LayoutWarnings.unitsNotInitialized();
            }
        }
        return dp * sDisplayScaling;
    }

    /**
     * Return scaled DPs (device pixel (dp)) as an integer (rounded).
     */
    public static int dpi(float dp) {
        if (FlixConfiguration.sDebugEnabled) {
            if (sDisplayScaling == 0) {
                FlixUsageWarnings.LayoutWarnings.unitsNotInitialized();
            }
        }
        float scaled = dp * sDisplayScaling;
        return Math.round(scaled);
    }

    /**
     * Return density corrected DPs (density independent pixels).
     */
    public static float adp(float adp) {
        if (FlixConfiguration.sDebugEnabled) {
            if (sDisplayScaling == 0) {
                FlixUsageWarnings.LayoutWarnings.unitsNotInitialized();
            }
        }

        // This depends only on display density, not on resolution, unlike wp(), hp() and dp().
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adp, sDisplayMetrics);
    }

    /**
     * Return density corrected DPs (density independent pixels) as an integer (rounded).
     */
    public static int adpi(float adp) {
        if (FlixConfiguration.sDebugEnabled) {
            if (sDisplayScaling == 0) {
                FlixUsageWarnings.LayoutWarnings.unitsNotInitialized();
            }
        }
        return Math.round(adp(adp));
    }

    /**
     * Return scaled SPs (scale independent pixels).
     */
    public static float asp(float sp) {
        if (FlixConfiguration.sDebugEnabled) {
            if (sDisplayScaling == 0) {
                FlixUsageWarnings.LayoutWarnings.unitsNotInitialized();
            }
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, sDisplayMetrics);
    }

    /**
     * Return scaled SPs (scale independent pixels) as an integer (rounded).
     */
    public static int aspi(float sp) {
        if (FlixConfiguration.sDebugEnabled) {
            if (sDisplayScaling == 0) {
                FlixUsageWarnings.LayoutWarnings.unitsNotInitialized();
            }
        }
        return Math.round(asp(sp));
    }

    /**
     * Return DPs (device pixels) but where devices can compensate somewhat for resolution.
     * @param dp DP input value (based on physical resolution).
     * @param ratio How much of the resolution scaling to get, where 1.0 give physical resolution
     * @return Scaled DP value that is somewhere between dp() and adp().
     */
    public static int xdpi(float dp, float ratio) {
        if (FlixConfiguration.sDebugEnabled) {
            if (sDisplayScaling == 0) {
                FlixUsageWarnings.LayoutWarnings.unitsNotInitialized();
            }
        }
        // Both ends are rounded before blending, and the blend is rounded again. On a 1080x1920
        // display of density 2.0, xdpi(30, 0.5) uses base = adpi(10) = 20 and full = 30, giving
        // 25. Ratio 0 gives base and ratio 1 gives full.
        float base = adpi(dp * DP_TO_ADP);
        float full = dpi(dp);
        return Math.round(base + ratio * (full - base));
    }

    /**
     * Return DPs (device pixels) but where devices can compensate somewhat for resolution.
     * Calculation is made by using the standard ratio, giving standard perceived dimensions for
     * all devices.
     * @param dp DP input value (based on physical resolution).
     * @return Scaled DP value (that has been compensated for density).
     */
    public static int xdpi(float dp) {
        if (FlixConfiguration.sDebugEnabled) {
            if (sDisplayScaling == 0) {
                FlixUsageWarnings.LayoutWarnings.unitsNotInitialized();
            }
        }
        return xdpi(dp, 0.5f);
    }

    /**
     * Return SPs (scale pixels) but where devices can compensate somewhat for resolution.
     * @param sp SP input value (based on native resolution).
     * @param ratio How much of the resolution scaling to get, where 1.0 give physical resolution
     * @return Scaled SP value that is somewhere between sp() and asp().
     */
    public static int xspi(float sp, float ratio) {
        if (FlixConfiguration.sDebugEnabled) {
            if (sDisplayScaling == 0) {
                FlixUsageWarnings.LayoutWarnings.unitsNotInitialized();
            }
        }
        // Get the current ratio between SP and ADP and adjust by the same factor.
        float sp2adpScale = asp(1) / adp(1);
        // asp(1) / adp(1) is the user font scale, so at font scale 1.15 the xdpi result is
        // multiplied by 1.15.
        float dp = xdpi(sp, ratio);
        return Math.round(dp * sp2adpScale);
    }

    /**
     * Return SPs (density independent pixels) but where devices can compensate somewhat for resolution.
     * Calculation is made by using the standard ratio, giving standard perceived dimensions for
     * all devices.
     * @param sp SP input value (based on physical resolution).
     * @return Scaled SP value that has been compensated for resolution.
     */
    public static int xspi(float sp) {
        if (FlixConfiguration.sDebugEnabled) {
            if (sDisplayScaling == 0) {
                FlixUsageWarnings.LayoutWarnings.unitsNotInitialized();
            }
        }
        return xspi(sp, 0.5f);
    }
}

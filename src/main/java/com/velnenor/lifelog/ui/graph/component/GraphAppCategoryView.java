/*
 * Turns raw app usage records into a vertical list of category cards ordered by time spent.
 * setData merges records per package name, sorts the apps, groups them by category, sorts the
 * categories, then inflates one card per category with up to four app slots and a staggered intro
 * animation. Each card's expandable section drives color and elevation animators, and the running
 * animator is kept in the card's tag so the next expand or collapse can end it first. The more
 * button on a card opens GraphActivity for that category. The evaluator and the color and
 * elevation fields are shared by all cards.
 */
package com.velnenor.lifelog.ui.graph.component;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.model.ApplicationData;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.ui.graph.GraphActivity;
import com.velnenor.lifelog.ui.widget.ExpandIndicator;
import com.velnenor.lifelog.ui.widget.ExpandableLayout;
import com.velnenor.lifelog.utils.AnimUtils;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.ViewUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This view holds all app usage categories and is used to visualize a list of them, ordered by time spent
 */
public class GraphAppCategoryView extends LinearLayout implements Component {
    /**
     * Intro stagger: card i waits 200 + i * 150 ms, so the third card (i = 2) waits 500 ms, then
     * fades and slides in over 300 ms.
     */
    private static final long INTRO_BASE_DELAY = 200L;
    private static final long INTRO_VAR_DELAY = 150L;
    private static final long INTRO_DURATION = 300L;
    /**
     * Cards start a quarter of their measured height above their final place.
     */
    private static final int INTRO_TRANSLATION_DIVISOR = 4;
    /**
     * Expanded elevation in dp, turned into pixels in the constructor.
     */
    private static final int EXPANDED_TRANSLATION_DP = 4;
    /**
     * On collapse the color fade starts 280 / 5 = 56 ms after the elevation drop, so the whole
     * collapse takes 336 ms.
     */
    private static final int COLLAPSE_DELAY_DIVISOR = 5;
    private static final long COLLAPSE_DURATION = 280L;

    /**
     * The four app slots of a category card; their count caps how many apps a card shows.
     */
    private static final int[] APP_IDS = {
            R.id.category_app_1, R.id.category_app_2, R.id.category_app_3, R.id.category_app_4
    };

    /**
     * One evaluator serves every card's background blend between the collapsed and expanded
     * colors.
     */
    private final ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();
    private final int mCollapsedBackgroundColor;
    private final int mExpandedBackgroundColor;
    /**
     * Elevation range for the card animations, in pixels; only used on API 21 and up.
     */
    private float mCollapsedTranslationZ;
    private float mExpandedTranslationZ;

    /**
     * Turning clipping off lets cards draw outside this view's bounds while they are translated or
     * raised.
     */
    public GraphAppCategoryView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setClipChildren(false);
        setClipToPadding(false);

        mCollapsedBackgroundColor = ContextCompat.getColor(context, R.color.graph_background_color);
        mExpandedBackgroundColor = Color.WHITE;

        // For example at density 2.0 the expanded elevation is 4 * 2.0 = 8 px.
        float density = getResources().getDisplayMetrics().density;
        mCollapsedTranslationZ = 0;
        mExpandedTranslationZ = EXPANDED_TRANSLATION_DP * density;
    }

    /**
     * Unlike the layout-based components, this view is created in code and added to the container
     * here.
     */
    public static GraphAppCategoryView inflate(ViewGroup container) {
        final GraphAppCategoryView view = new GraphAppCategoryView(container.getContext());
        container.addView(view);
        return view;
    }

    @Override
    public void onVisibleToUserChanged(boolean visibleToUser) {
        /* Intentionally left blank */
    }

    @Override
    public void onDestroy() {
        /* Intentionally left blank */
    }

    @Override
    public void setData(GraphViewData data) {
        // Old cards are always removed, but new ones are built only when mClearProgress is set, so
        // a call without it leaves the view empty.
        removeAllViews();
        if (data.mClearProgress) {
            List<ApplicationData> applicationData = data.mGraphData.getApps();
            // Order matters: apps are sorted before categorize so each category keeps its apps
            // longest first, then the categories themselves are sorted.
            List<GroupedAppData> groupedAppData = groupByPackageName(applicationData);
            sortByTotalAppDuration(groupedAppData);
            List<CategoryData> categorizedAppData = categorize(groupedAppData);
            sortByTotalCategoryDuration(categorizedAppData);

            Context context = getContext();
            for (int i = 0; i < categorizedAppData.size(); i++) {
                final CategoryData category = categorizedAppData.get(i);
                final View root = inflateCategory(context, category, data);
                populateAppItems(context, root, category);
                addView(root);

                final long startDelay = INTRO_BASE_DELAY + i * INTRO_VAR_DELAY;
                // The intro offset depends on the card's height, so the animation is set up only
                // after the card has been measured.
                ViewUtils.waitForMeasure(root, new ViewUtils.OnMeasuredCallback() {
                    @Override
                    public void onMeasured(View view, int width, int height) {
                        // Integer division: a card 200 px tall starts at -50.
                        root.setTranslationY(-height / INTRO_TRANSLATION_DIVISOR);
                        root.setAlpha(0f);
                        root.animate()
                                .translationY(0f)
                                .alpha(1f)
                                .setDuration(INTRO_DURATION)
                                .setInterpolator(new FastOutSlowInInterpolator())
                                .setStartDelay(startDelay)
                                .start();
                    }
                });
            }

        }
    }

    /**
     * Builds one unattached card (attachToRoot false) for a category: title, icon and tint come
     * from the ActivityType matched to the category string, plus the time and app count text, the
     * more button and the expand behaviour.
     */
    private View inflateCategory(final Context context, CategoryData category, final GraphViewData data) {
        final ActivityType type = ActivityType.getActivityType(category.mCategory);
        final PorterDuffColorFilter activityColorFilter =
                new PorterDuffColorFilter(type.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        final CardView root = (CardView) inflater.inflate(R.layout.row_app_category, this, false);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            root.setRadius(1f);
        }

        TextView titleText = (TextView) root.findViewById(R.id.category_title);
        titleText.setText(type.getTitleResId());

        TextView durationText = (TextView) root.findViewById(R.id.category_duration);
        durationText.setText(getDurationAndCountString(context, category));

        ImageView moreImage = (ImageView) root.findViewById(R.id.category_more);
        moreImage.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        // SRC_IN paints the category color over the button background only where the drawable
        // already has pixels, keeping its shape.
        moreImage.getBackground().setColorFilter(activityColorFilter);
        moreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCategoryScreen(context, type, data);
            }
        });

        ImageView categoryImage = (ImageView) root.findViewById(R.id.category_icon);
        categoryImage.setImageResource(type.getIconResourceId(false));
        categoryImage.getBackground().setColorFilter(activityColorFilter);

        final ExpandIndicator indicator = new ExpandIndicator(context);
        ImageView arrowImage = (ImageView) root.findViewById(R.id.category_arrow);
        arrowImage.setImageDrawable(indicator);

        ExpandableLayout expandLayout = (ExpandableLayout) root.findViewById(R.id.expandable_layout);
        // Each state change moves the arrow indicator over the duration reported by the layout and
        // starts the matching card animation.
        expandLayout.setListener(new ExpandableLayout.OnStateChangedListener() {
            @Override
            public void onExpand(long animationDuration) {
                indicator.setState(false, animationDuration);

                animateToExpanded(root, animationDuration);
            }

            @Override
            public void onCollapse(long animationDuration) {
                indicator.setState(true, animationDuration);

                animateToCollapsed(root);
            }
        });
        return root;
    }

    /**
     * Blends color and elevation from the collapsed values at fraction 0 to the expanded values at
     * 1, over the same duration as the layout's expansion. It always starts from the collapsed
     * values.
     */
    private void animateToExpanded(final CardView root, long animationDuration) {
        // Clear any existing animation
        if (root.getTag() instanceof Animator) {
            clearAnimator((Animator) root.getTag());
        }

        ValueAnimator colorAndTranslateAnimator = ValueAnimator.ofFloat(0, 1);
        colorAndTranslateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                root.setCardBackgroundColor((int) mArgbEvaluator.evaluate(
                        fraction, mCollapsedBackgroundColor, mExpandedBackgroundColor));
                // setTranslationZ only exists from API 21, so older devices get only the color
                // change.
                if (Build.VERSION.SDK_INT >= 21) {
                    root.setTranslationZ(AnimUtils.lerp(mCollapsedTranslationZ, mExpandedTranslationZ, fraction));
                }
            }
        });
        colorAndTranslateAnimator.setDuration(animationDuration);
        colorAndTranslateAnimator.start();
        // Stored in the tag so the next expand or collapse can find and end this animator.
        root.setTag(colorAndTranslateAnimator);
    }

    /**
     * Uses the fixed COLLAPSE_DURATION instead of the layout's duration. Elevation drops with a
     * fast-out curve while the color fades back with acceleration after a 56 ms delay. The set
     * holds two animators on API 21 and up, and only the color animator below that.
     */
    private void animateToCollapsed(final CardView root) {
        // Clear any existing animation
        if (root.getTag() instanceof Animator) {
            clearAnimator((Animator) root.getTag());
        }

        List<Animator> animators = new ArrayList<>(2);

        if (Build.VERSION.SDK_INT >= 21) {
            ValueAnimator translationAnimator = ValueAnimator.ofFloat(0, 1);
            translationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                @SuppressLint("NewApi") // Checked above
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (float) animation.getAnimatedValue();
                    root.setTranslationZ(
                            AnimUtils.lerp(mExpandedTranslationZ, mCollapsedTranslationZ, fraction));
                }
            });
            translationAnimator.setInterpolator(new FastOutLinearInInterpolator());
            translationAnimator.setDuration(COLLAPSE_DURATION);
            animators.add(translationAnimator);
        }

        ValueAnimator colorAnimator = ValueAnimator.ofFloat(0, 1);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                root.setCardBackgroundColor((int) mArgbEvaluator.evaluate(
                        fraction, mExpandedBackgroundColor, mCollapsedBackgroundColor));
            }
        });
        long collapseDelay = COLLAPSE_DURATION / COLLAPSE_DELAY_DIVISOR;
        colorAnimator.setStartDelay(collapseDelay);
        colorAnimator.setDuration(COLLAPSE_DURATION);
        colorAnimator.setInterpolator(new AccelerateInterpolator());
        animators.add(colorAnimator);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.start();
        // Tagged like the expand animator; ending the set also ends its children.
        root.setTag(set);
    }

    /**
     * Fills slots in list order, so a card shows its longest-used apps. A category with 2 apps
     * fills slots 1 and 2 and hides slots 3 and 4; INVISIBLE keeps their space in the layout.
     */
    private void populateAppItems(Context context, View root, CategoryData category) {
        int size = Math.min(APP_IDS.length, category.mList.size());
        for (int i = 0; i < size; i++) {
            GroupedAppData appItem = category.mList.get(i);

            View appView = root.findViewById(APP_IDS[i]);
            ImageView appIcon = (ImageView) appView.findViewById(R.id.category_app_icon);
            // Picasso loads the icon URI without a fade-in and shows default_app if loading fails.
            Picasso.with(context)
                    .load(appItem.mIconUri)
                    .noFade()
                    .error(R.drawable.default_app)
                    .into(appIcon);

            float appDuration = appItem.mDurationInMinutes;
            TextView durationText = (TextView) appView.findViewById(R.id.category_app_duration);
            durationText.setText(TimeUtils.getTimeFormattedStringWithUnit(context, appDuration));
        }
        if (size < APP_IDS.length) {
            for (int i = size; i < APP_IDS.length; i++) {
                View appView = root.findViewById(APP_IDS[i]);
                appView.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Merges a list that can contain multiple ApplicationData instances for the same app, into a list where each app is represented once.
     * The total duration for each app is the sum of each durations.
     *
     * @param applicationData a list of ApplicationData that can contain multiple ApplicationData instances for one single app
     * @return a list of GroupedAppData where each app is represented once, with its total duration
     */
    private static List<GroupedAppData> groupByPackageName(List<ApplicationData> applicationData) {
        // ArrayMap iterates in key hash order, not insertion order, so the returned list has no
        // useful order until it is sorted.
        ArrayMap<String, GroupedAppData> mergedAppDataMap = new ArrayMap<>();
        for (ApplicationData app : applicationData) {
            String packageName = app.getPackageName();
            GroupedAppData appData = mergedAppDataMap.get(packageName);
            if (appData == null) {
                appData = new GroupedAppData();
                // Category and icon come from the first record seen for a package; later records
                // for it only add duration.
                appData.mCategory = app.getCategory();
                appData.mIconUri = app.getIconUri();
                appData.mDurationInMinutes = 0;
                mergedAppDataMap.put(packageName, appData);
            }
            // For example two records of 10 and 5 minutes for one package give 15 minutes.
            appData.mDurationInMinutes += getDurationInMinutes(app);
        }
        return new ArrayList<>(mergedAppDataMap.values());
    }

    /**
     * Sort the list, longest duration first.
     *
     * @param list the list that is sorted
     */
    private static void sortByTotalAppDuration(List<GroupedAppData> list) {
        Collections.sort(list, new Comparator<GroupedAppData>() {
            @Override
            public int compare(GroupedAppData o1, GroupedAppData o2) {
                // Swapping the arguments sorts longest first; Collections.sort is stable, so equal
                // durations keep their relative order.
                return Float.compare(o2.mDurationInMinutes, o1.mDurationInMinutes);
            }
        });
    }

    /**
     * Create a CategoryData for each category and populate with app items.
     *
     * @param groupedAppData a list of GroupedAppData where each app is represented once
     * @return a list of CategoryData that has each app's GroupedAppData grouped into the matching CategoryData
     */
    private static List<CategoryData> categorize(List<GroupedAppData> groupedAppData) {
        // Apps arrive already sorted and are appended in that order, so each category's mList is
        // longest first even though the map's own order is by hash.
        ArrayMap<String, CategoryData> categoryMap = new ArrayMap<>();
        for (GroupedAppData app : groupedAppData) {
            String category = app.mCategory;
            CategoryData categoryData = categoryMap.get(category);
            if (categoryData == null) {
                categoryData = new CategoryData();
                categoryData.mCategory = category;
                categoryData.mDurationInMinutes = 0;
                categoryData.mList = new ArrayList<>();
                categoryMap.put(category, categoryData);
            }
            categoryData.mList.add(app);
            // The category total is the sum of its apps' merged minutes.
            categoryData.mDurationInMinutes += app.mDurationInMinutes;
        }

        return new ArrayList<>(categoryMap.values());
    }

    /**
     * Sort the list, longest duration first.
     *
     * @param list the list that is sorted
     */
    private static void sortByTotalCategoryDuration(List<CategoryData> list) {
        Collections.sort(list, new Comparator<CategoryData>() {
            @Override
            public int compare(CategoryData o1, CategoryData o2) {
                // Longest category first, the order in which setData adds the cards.
                return Float.compare(o2.mDurationInMinutes, o1.mDurationInMinutes);
            }
        });
    }

    /**
     * Float division keeps fractions: 90,000 ms gives 1.5 minutes.
     */
    private static float getDurationInMinutes(ApplicationData data) {
        long durationInMillis = data.getEndTime() - data.getStartTime();
        return (float) durationInMillis / DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * The timestamp passed on is the start of the day of the first block in the graph data.
     * FLAG_ACTIVITY_NEW_TASK lets the launch work even when the view's context is not an Activity.
     */
    private static void launchCategoryScreen(Context context, ActivityType type, GraphViewData data) {
        long time = data.mGraphData.getBlock(0).getTime();
        Intent intent = new Intent(context, GraphActivity.class);
        intent.putExtra("data_type_extra", type.getType());
        intent.putExtra("timestamp", TimeUtils.getStartOfDay(time));
        intent.putExtra("view_type", data.mViewType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns the time and app count joined by two spaces, a dash and two more spaces. One app
     * uses the singular string with an int argument; any other count uses the plural string with
     * the count as text.
     */
    private static String getDurationAndCountString(Context context, CategoryData category) {
        String time = TimeUtils.getTimeFormattedStringWithUnit(
                context, category.mDurationInMinutes);

        final String countString;
        int size = category.mList.size();
        if (size == 1) {
            countString = context.getString(R.string.app_usage_app_count, size);
        } else {
            countString = context.getString(R.string.app_usage_apps_count, String.valueOf(size));
        }
        return time + "  -  " + countString;
    }

    /**
     * Used before each new expand or collapse animation. Update listeners are removed only when
     * the animator is a ValueAnimator; for a set, only its own listeners are removed.
     */
    private static void clearAnimator(Animator animator) {
        animator.end();
        animator.removeAllListeners();
        if (animator instanceof ValueAnimator) {
            ((ValueAnimator) animator).removeAllUpdateListeners();
        }
    }

    /**
     * One category's total minutes and its merged apps, longest first.
     */
    private static class CategoryData {
        private String mCategory;
        private float mDurationInMinutes;
        private List<GroupedAppData> mList;
    }

    /**
     * One app after merging all of its records, holding its total minutes.
     */
    private static class GroupedAppData {
        private String mCategory;
        private String mIconUri;
        private float mDurationInMinutes;
    }

}

/*
 * Shows a fixed set of feature screens one at a time, each with its own image, title, body and
 * background color, and steps through them with previous and next buttons. mCurrentIndex starts
 * before the first screen, so the forward switch in onCreate shows screen 0 through the same path
 * that later clicks take. Each switch updates the buttons, puts the new content into the same
 * three views, slides them in from the side of travel with staggered delays, and fades the
 * background color. Going forward from the last screen closes the activity.
 */
package com.velnenor.lifelog.ui.hint;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.utils.SystemUiUtils;
import com.velnenor.lifelog.utils.ViewUtils;

/**
 * A Feature Promotion screen that promotes multiple features in one screen.
 */
public class MultiPageFeaturePromotion extends AppCompatActivity implements View.OnClickListener {

    /**
     * Fraction of CONTENT_DURATION used to stagger the content views: 600 * 0.08 = 48 ms, so the
     * image starts at 0 ms, the title at 48 ms and the body at 96 ms.
     */
    private static final float DELAY_FACTOR = 0.08f;
    /**
     * Also used as a sign: it is the step added to mCurrentIndex and the multiplier that picks
     * which side the content slides in from.
     */
    private static final int FORWARD = 1;
    private static final int BACKWARD = -1;
    private static final long CONTENT_DURATION = 600;

    private interface Screen {
        int getImageResource();

        int getTitleResource();

        int getBodyResource();

        int getBackgroundResource();
    }

    private class WeightScreen implements Screen {

        @Override
        public int getBackgroundResource() {
            return R.color.weight_primary_color;
        }

        @Override
        public int getTitleResource() {
            return R.string.weight_tracking_title;
        }

        @Override
        public int getBodyResource() {
            return R.string.weight_tracking_body;
        }

        @Override
        public int getImageResource() {
            return R.drawable.illustration_weight;
        }
    }

    private class AppUsageScreen implements Screen {

        @Override
        public int getBackgroundResource() {
            return R.color.app_usage_primary_color;
        }

        @Override
        public int getTitleResource() {
            return R.string.whats_new_app_usage_subheader;
        }

        @Override
        public int getBodyResource() {
            return R.string.whats_new_app_usage_paragraph;
        }

        @Override
        public int getImageResource() {
            return R.drawable.illustration_app_usage;
        }
    }

    /**
     * Array order is display order; with these two entries, index 0 is the weight screen and index
     * 1 is the last screen.
     */
    private final Screen mScreens[] = new Screen[]{
            new WeightScreen(),
            new AppUsageScreen()
    };

    private ViewGroup mRoot;

    private Button mNextButton;
    private Button mPreviousButton;
    private int mCurrentIndex = -1;
    private final ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoot = (ViewGroup) View.inflate(this, R.layout.activity_feature_promotion, null);
        // Starting on the first screen's color makes the first fade run from that color to itself,
        // so the opening screen shows no color change. The later cast to ColorDrawable also needs
        // the background to be a plain color.
        mRoot.setBackgroundResource(mScreens[0].getBackgroundResource());
        setContentView(mRoot);

        // From Lollipop on, the layout is drawn behind the status and navigation bars. Adding
        // their heights to the top and bottom padding keeps the buttons and text out from under
        // the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarHeight = SystemUiUtils.getStatusBarHeight(this);
            int navigationBarHeight = SystemUiUtils.getNavigationBarHeight(this);
            mRoot.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            mRoot.setPadding(mRoot.getPaddingLeft(), mRoot.getPaddingTop() + statusBarHeight,
                    mRoot.getPaddingRight(), mRoot.getPaddingBottom() + navigationBarHeight);
        }

        mNextButton = (Button) findViewById(R.id.btn_next);
        mNextButton.setOnClickListener(this);
        mPreviousButton = (Button) findViewById(R.id.btn_previous);
        mPreviousButton.setOnClickListener(this);

        switchScreen(FORWARD);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_previous:
                switchScreen(BACKWARD);
                break;
            case R.id.btn_next:
                switchScreen(FORWARD);
                break;
        }
    }

    private void switchScreen(int direction) {
        // Do nothing if we are already on the 1st screen and we want to go back
        if (direction == BACKWARD && mCurrentIndex == 0) {
            return;
        }

        // Close this activity if we are already on the last screen and we want to go forward
        if (direction == FORWARD && (mCurrentIndex + 1) >= mScreens.length) {
            // Example: with two screens, forward at index 1 gives 1 + 1 >= 2, so the activity
            // finishes instead of stepping past the end of the array.
            finish();
            return;
        }

        mCurrentIndex += direction;

        // Update button state
        if (mCurrentIndex == 0) {
            // On the first screen the previous button is hidden but keeps its space, because it is
            // INVISIBLE rather than GONE. It is also disabled so it can't be clicked.
            mPreviousButton.setEnabled(false);
            mPreviousButton.setVisibility(View.INVISIBLE);
            mNextButton.setText(R.string.lifelog_next_btn);
        } else if (mCurrentIndex == mScreens.length - 1) {
            mPreviousButton.setEnabled(true);
            mPreviousButton.setVisibility(View.VISIBLE);
            // The last screen gives the next button a different label, because pressing it there
            // closes the activity.
            mNextButton.setText(R.string.social_sharing_hint_button);
        } else {
            // Only middle screens reach this branch, so the current two-entry array never does.
            mPreviousButton.setEnabled(true);
            mPreviousButton.setVisibility(View.VISIBLE);
            mNextButton.setText(R.string.lifelog_next_btn);
        }

        Screen screen = mScreens[mCurrentIndex];
        ImageView image = (ImageView) findViewById(R.id.image);
        TextView title = (TextView) findViewById(R.id.title);
        TextView body = (TextView) findViewById(R.id.body);

        // Animate views of the new screen
        animateView(screen.getImageResource(), image, 0, direction);
        animateView(screen.getTitleResource(), title, (long) (CONTENT_DURATION * DELAY_FACTOR),
                direction);
        animateView(screen.getBodyResource(), body,
                (long) (CONTENT_DURATION * DELAY_FACTOR * 2), direction);

        // Fade the background color from the current screen's color to the new screen's color
        final int fromColor = ((ColorDrawable) mRoot.getBackground()).getColor();
        final int toColor = ContextCompat.getColor(this, screen.getBackgroundResource());
        // Setting the target color right away makes the background the new screen's color at once.
        // The animator's updates then repaint it from fromColor to toColor over CONTENT_DURATION
        // and end on that same value.
        mRoot.setBackgroundResource(screen.getBackgroundResource());

        ValueAnimator backgroundAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        backgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ratio runs from 0 to 1. ArgbEvaluator blends each ARGB channel, so at 0.5 the
                // color lies halfway between the two screen colors.
                float ratio = (float) animation.getAnimatedValue();
                int color = (int) mArgbEvaluator.evaluate(ratio, fromColor, toColor);
                mRoot.setBackgroundColor(color);
            }
        });
        backgroundAnimator.setDuration(CONTENT_DURATION);
        backgroundAnimator.setInterpolator(new FastOutSlowInInterpolator());
        backgroundAnimator.start();
    }

    /**
     * Sets the text and hides the view, then waits for a measured width so the start offset can be
     * half that width. Example: going forward, a 400 px wide view starts at +200 px (to the right)
     * and slides left to its resting position while fading in; going backward it starts at -200
     * px.
     */
    private void animateView(final int titleRes, TextView titleView,
            final long delay, final int direction) {
        titleView.setText(titleRes);
        titleView.setAlpha(0);
        ViewUtils.waitForMeasure(titleView, new ViewUtils.OnMeasuredCallback() {
            @Override
            public void onMeasured(View view, int width, int height) {
                view.setTranslationX((direction * width) / 2.0f);
                view.animate()
                        .alpha(1.0f)
                        .translationX(0.0f)
                        .translationY(0.0f)
                        .setDuration(CONTENT_DURATION)
                        .setStartDelay(delay)
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .start();
            }
        });
    }

    /**
     * Same slide-and-fade as the text overload, applied to the image; Java picks this overload
     * because the view argument is an ImageView.
     */
    private void animateView(final int imageRes, ImageView imageView,
            final long delay, final int direction) {
        imageView.setImageResource(imageRes);
        imageView.setAlpha(0f);
        ViewUtils.waitForMeasure(imageView, new ViewUtils.OnMeasuredCallback() {
            @Override
            public void onMeasured(View view, int width, int height) {
                view.setTranslationX((direction * width) / 2.0f);
                view.animate()
                        .alpha(1.0f)
                        .translationX(0.0f)
                        .translationY(0.0f)
                        .setDuration(CONTENT_DURATION)
                        .setStartDelay(delay)
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .start();
            }
        });
    }
}

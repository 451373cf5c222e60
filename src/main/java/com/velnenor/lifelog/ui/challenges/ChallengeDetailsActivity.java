/*
 * Shows one challenge's details and reports the user's choice back to the caller as an activity
 * result. createIntent packs a state string, a details JSON payload and a theme color into extras.
 * onCreate reads and checks those extras, binds the views, fits the window around the system bars,
 * parses the JSON into a detail component whose class matches the state, and then fills the screen
 * and adds that state's buttons. Every action path ends in finishWithResult with one of the
 * RESULT_ACTION_PERFORMED codes. Completed and done challenges can also be shared through an
 * overlay, and mInShareMode tracks whether it is showing so that back and resume close it first.
 */
package com.velnenor.lifelog.ui.challenges;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.model.challenges.Components.AbstractDetailWithProgressComponent;
import com.velnenor.lifelog.model.challenges.Components.ActionComponent;
import com.velnenor.lifelog.model.challenges.Components.AvailableDetailComponent;
import com.velnenor.lifelog.model.challenges.Components.DoneAndCompletedDetailComponent;
import com.velnenor.lifelog.model.challenges.Components.FailedDetailComponent;
import com.velnenor.lifelog.model.challenges.Components.InProgressDetailComponent;
import com.velnenor.lifelog.model.challenges.Components.ProgressComponent;
import com.velnenor.lifelog.ui.RuntimePermissionActionHandler;
import com.velnenor.lifelog.ui.widget.CelebrationView;
import com.velnenor.lifelog.ui.widget.RoundedProgressView;
import com.velnenor.lifelog.utils.AnimUtils;
import com.velnenor.lifelog.utils.SharingUtils;
import com.velnenor.lifelog.utils.SystemUiUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Activity that shows details of a Challenge. This activity offers several types of windows
 * depending on the challenge state, and several actions.
 */
public class ChallengeDetailsActivity extends AppCompatActivity {

    /**
     * These keys are shared by createIntent, which writes them, and obtainExtrasAndValues, which
     * reads them, so the two sides must keep using the same constants.
     */
    private static final String INTENT_EXTRA_CHALLENGE_STATE = "STATE";
    private static final String INTENT_EXTRA_CHALLENGE_DETAILS_JSON = "DETAILS_JSON";
    private static final String INTENT_EXTRA_CHALLENGE_THEME_COLOR_ARGB = "THEME_COLOR";

    /**
     * Result codes passed to setResult so the caller can tell which choice ended the screen. BACK
     * also covers invalid extras and unknown operations, and CLAIM comes only from the back path
     * on a completed challenge.
     */
    public static final int RESULT_ACTION_PERFORMED_BACK = 3000;
    public static final int RESULT_ACTION_PERFORMED_ACCEPT = 3001;
    public static final int RESULT_ACTION_PERFORMED_RETRY = 3002;
    public static final int RESULT_ACTION_PERFORMED_DISMISS = 3003;
    public static final int RESULT_ACTION_PERFORMED_CLAIM = 3004;

    /**
     * Holds the pending storage permission request from the share button.
     * onRequestPermissionsResult forwards the system's answer here, which then runs the allowed or
     * denied callback.
     */
    private final RuntimePermissionActionHandler mRuntimePermissionActionHandler
            = new RuntimePermissionActionHandler();

    /**
     * Maps the ids given out by addOptionsItem to their actions, so onOptionsItemSelected can turn
     * a tapped overflow item back into an ActionComponent.
     */
    private final SparseArray<ActionComponent> mOptionsMenuItems = new SparseArray<>();
    /**
     * Starts at 1 and only grows, so each item added in this activity instance gets an id it has
     * not used before.
     */
    private int mNextOptionsMenuId = 1;

    /**
     * Bounds in milliseconds, read from integer resources. The minimum is also the image scale-in
     * duration and the start delay of the progress animation.
     */
    private int mAnimMinDuration;
    private int mAnimMaxDuration;

    /**
     * Drives both the component's concrete class and every switch on state. The handled values are
     * "available", "inprogress", "failed", "completed" and "done".
     */
    private String mState;
    private String mDetailsJson;
    private int mThemeColor;
    /**
     * Set only once a share bitmap has been shown, and cleared by hideShareUI or by a failed
     * bitmap.
     */
    private boolean mInShareMode;

    private AppBarLayout mAppBarLayout;
    private CelebrationView mCelebrationView;
    private ImageView mImage;
    private TextView mHeaderTitle;
    private TextView mHeaderDate;
    private TextView mContentRequirement;
    private TextView mContentDescription;
    private TextView mContentPoints;
    private RoundedProgressView mProgressBar;
    private TextView mProgressDescription;
    private TextView mProgressTimeLeft;
    private ViewGroup mButtonContainer;
    private View mScrollView;

    // Share UI
    private View mShareToolbar;
    private View mShareUI;
    private ImageView mShareImagePreview;

    /**
     * The switches cast this to a subclass chosen by mState, so the parser must return the class
     * that matches the state.
     */
    private AbstractDetailWithProgressComponent mComponent;

    /**
     * Creates an Intent to start the ChallengeDetailsActivity
     * @param context that will start the Intent.
     * @param challenge to use when populating the Activity.
     * @return an Intent to start the ChallengeDetailsActivity.
     */
    public static Intent createIntent(Context context, Challenge challenge) {
        // Color.parseColor throws IllegalArgumentException for a color string it cannot parse. On
        // the receiving side an ARGB of 0, such as "#00000000", is treated as missing and replaced
        // by the default primary color.
        Intent intent = new Intent(context, ChallengeDetailsActivity.class);
        String state = challenge.getState();
        intent.putExtra(INTENT_EXTRA_CHALLENGE_STATE, state);
        String detailComponent = challenge.getDetailComponent();
        intent.putExtra(INTENT_EXTRA_CHALLENGE_DETAILS_JSON, detailComponent);
        int color = Color.parseColor(challenge.getTheme().getBackgroundColour());
        intent.putExtra(INTENT_EXTRA_CHALLENGE_THEME_COLOR_ARGB, color);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before findViews and setupWindowDecor look up their views.
        setContentView(R.layout.activity_challenge_details_layout);
        // On a false return no views are bound and mComponent stays null. onDestroy and
        // onCreateOptionsMenu check for this.
        if (!obtainExtrasAndValues()) {
            finishWithResult(RESULT_ACTION_PERFORMED_BACK);
        } else {
            findViews();
            setupWindowDecor();
            // Must come after findViews. It tints the header with the theme color, or with the
            // default color when none was given.
            mAppBarLayout.setBackgroundColor(mThemeColor);
            // Parsed before populateWithChallengeData and before the options menu is built,
            // because both read mComponent.
            mComponent = Challenge.parseDetailsComponent(mState, mDetailsJson);
            populateWithChallengeData();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reported on every start, not just at creation, so returning to this screen from
        // elsewhere counts as another view.
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.CHALLENGE_DETAILS_VIEW)
                .reportEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any resume while in share mode closes the overlay and drops the preview bitmap, for
        // example on coming back from another screen.
        if (mInShareMode) {
            hideShareUI();
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers the early exit in onCreate, where findViews never ran.
        super.onDestroy();
        if (mCelebrationView != null) {
            mCelebrationView.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the share overlay. A second one leaves the activity.
        if (mInShareMode) {
            hideShareUI();
        } else {
            // Leaving a completed challenge by the back key, the up arrow or the flat back button
            // reports CLAIM, because all of them route through here. Every other state reports
            // BACK.
            boolean isClaim = TextUtils.equals(mState, "completed");
            finishWithResult(isClaim ? RESULT_ACTION_PERFORMED_CLAIM : RESULT_ACTION_PERFORMED_BACK);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // mComponent is null after the early exit in onCreate. Only the in-progress state adds
        // overflow items: restart, then cancel.
        if (mComponent != null) {
            switch (mState) {
                case "inprogress":
                    InProgressDetailComponent details = (InProgressDetailComponent) mComponent;
                    addOptionsItem(menu, details.getRestartAction());
                    addOptionsItem(menu, details.getCancelAction());
                    break;
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void addOptionsItem(Menu menu, ActionComponent actionComponent) {
        // The id comes from mNextOptionsMenuId rather than a resource, and the same id is the key
        // stored in mOptionsMenuItems.
        MenuItem item = menu.add(Menu.NONE, mNextOptionsMenuId,
                Menu.NONE, actionComponent.getText());
        // Keeps these actions in the overflow menu and never on the toolbar.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        mOptionsMenuItems.put(item.getItemId(), actionComponent);
        mNextOptionsMenuId++;
    }

    /**
     * Inflated with attachToRoot false so the container's layout params apply, then added
     * explicitly. A tap goes through handleAction, which finishes the activity.
     */
    private void addActionButton(ViewGroup container, final ActionComponent actionComponent) {
        AppCompatButton button = (AppCompatButton)(LayoutInflater.from(container.getContext())
                .inflate(R.layout.challenge_details_normal_button, container, false));
        button.setText(actionComponent.getText());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAction(actionComponent);
            }
        });
        container.addView(button);
    }

    /**
     * A flat-styled button that goes through onBackPressed, so its result follows the same state
     * rule as the back key.
     */
    private void addBackButton(ViewGroup container, int buttonTextResId) {
        AppCompatButton button = (AppCompatButton)(LayoutInflater.from(container.getContext())
                .inflate(R.layout.challenge_details_flat_button, container, false));
        button.setText(buttonTextResId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        container.addView(button);
    }

    /**
     * The storage permission is checked on every tap. If the user denies it, the activity finishes
     * without calling setResult, so the caller gets the default result and not one of the
     * RESULT_ACTION_PERFORMED codes.
     */
    private void addShareButton(ViewGroup container, int buttonTextResId,
            final DoneAndCompletedDetailComponent details) {
        AppCompatButton button = (AppCompatButton)(LayoutInflater.from(container.getContext())
                .inflate(R.layout.challenge_details_normal_button, container, false));
        button.setText(buttonTextResId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ChallengeDetailsActivity context = ChallengeDetailsActivity.this;
                if (!RuntimePermissionsUtils.isAllPermissionsGranted(context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    mRuntimePermissionActionHandler.requestRuntimePermission(context,
                            new RuntimePermissionActionHandler.ResultActions() {
                                @Override
                                public void allowed() {
                                    showShareUI(details);
                                }
                                @Override
                                public void denied() {
                                    finish();
                                }
                            },
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    );
                } else {
                    showShareUI(details);
                }
            }
        });
        container.addView(button);
    }

    /**
     * ChallengeShareHelper.create builds the share image and reports back through this callback.
     * Only a created bitmap opens the overlay and sets share mode.
     */
    private void showShareUI(DoneAndCompletedDetailComponent details) {
        final ChallengeShareHelper.Callback callback = new ChallengeShareHelper.Callback() {
            @Override
            public void onBitmapCreated(final Bitmap bitmap) {
                // The close and send listeners are set again each time a bitmap arrives, so send
                // always shares the latest bitmap.
                mShareImagePreview.setImageBitmap(bitmap);
                mShareUI.setVisibility(View.VISIBLE);
                View shareActionClose = findViewById(R.id.challenge_share_action_close);
                //Tapping the X button means the user decided not to share the challenge. Go back
                //to the challenge details.
                shareActionClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideShareUI();
                    }
                });
                View shareActionSend = findViewById(R.id.challenge_share_action_send);
                shareActionSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The image is handed to SharingUtils as a PNG, and the analytics event is
                        // recorded only after the share call returns.
                        SharingUtils.shareImage(getApplicationContext(), bitmap,
                                SharingUtils.PNG);
                        //Send analytics event information.
                        Event event = EventFactory.createEvent(
                                EventCategory.CHALLENGES, EventAction.CLICK, EventLabel.SHARE_BUTTON);

                        Analytics.createBuilder(AnalyticService.GOOGLE)
                                .setAccountType(AccountType.CLIENT)
                                .addUserEvent(event)
                                .reportEvents();
                    }
                });
                mInShareMode = true;
            }

            @Override
            public void onBitmapFailed() {
                // On failure it shows a network error message and leaves share mode off, so back
                // keeps its normal meaning.
                Toast.makeText(getApplicationContext(),
                        R.string.error_disconnected_network, Toast.LENGTH_SHORT).show();
                mInShareMode = false;
            }
        };

        ChallengeShareHelper.create(this, mThemeColor, details, callback);
    }

    /**
     * Clearing the preview drops the view's reference to the share bitmap along with hiding the
     * overlay.
     */
    private void hideShareUI(){
        mShareImagePreview.setImageBitmap(null);
        mShareUI.setVisibility(View.GONE);
        mInShareMode = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This is the up arrow enabled in setupWindowDecor, so it behaves exactly like the
            // back key.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default:
                // Ids that are not in the map return false so the framework can handle the item.
                ActionComponent action = mOptionsMenuItems.get(item.getItemId());
                if (action != null) {
                    handled = true;
                    handleAction(action);
                } else {
                    handled = false;
                }
                break;
        }
        return handled;
    }

    /**
     * Returns false only when an extra is missing outside internal builds. Internal builds go on
     * with the empty values and still return true.
     */
    private boolean obtainExtrasAndValues() {
        boolean isValid = false;
        Bundle extras = getIntent().getExtras();
        mState = extras.getString(INTENT_EXTRA_CHALLENGE_STATE);
        mDetailsJson = extras.getString(INTENT_EXTRA_CHALLENGE_DETAILS_JSON);
        if (TextUtils.isEmpty(mState) || TextUtils.isEmpty(mDetailsJson)) {
            // Internal builds report the missing extras and go on, others close the activity
            if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
                Logger.toAnalytics(getClass().getSimpleName() +
                        "Missing one or more intent extras...");
            } else {
                finish();
                return isValid;
            }
        }

        // 0 is both the default and the "missing" marker, so a missing color and a zero color both
        // fall back to the default primary color.
        mThemeColor = extras.getInt(INTENT_EXTRA_CHALLENGE_THEME_COLOR_ARGB, 0);
        if (mThemeColor == 0) {
            mThemeColor = ContextCompat.getColor(this, R.color.default_primary_color);
        }

        Resources res = getResources();
        mAnimMinDuration = res.getInteger(R.integer.challenges_details_anim_min_duration);
        mAnimMaxDuration = res.getInteger(R.integer.challenges_details_anim_max_duration);
        return true;
    }

    /**
     * Must run after findViews, because it changes mShareToolbar, mScrollView and
     * mButtonContainer.
     */
    private void setupWindowDecor() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.challenge_details_header_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The empty title and transparent icon leave only the up arrow on the toolbar over the
            // colored header.
            actionBar.setTitle("");
            actionBar.setIcon(new ColorDrawable(ContextCompat
                    .getColor(this, android.R.color.transparent)));
        }

        //Include margins to facilitate the translucency of SystemUI.
        int navigationBarHeight = SystemUiUtils.getNavigationBarHeight(getApplicationContext());

        // From Lollipop on, the content is laid out behind the status and navigation bars, so the
        // share toolbar is moved down by the status bar height to stay clear of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            // Include padding to facilitate use when displaying the system bars
            int statusBarSize = SystemUiUtils.getStatusBarHeight(getApplicationContext());
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) mShareToolbar.getLayoutParams();
            params.topMargin = statusBarSize;
            mShareToolbar.setLayoutParams(params);

            // Hide the gradient when there is no navigation bar, otherwise size it to the bar.
            View gradient = findViewById(R.id.navigation_bar_gradient);
            // A height of 0 means no navigation bar, so its gradient is hidden instead of being
            // sized to nothing.
            if (navigationBarHeight == 0) {
                gradient.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams params2 = gradient.getLayoutParams();
                params2.height = navigationBarHeight;
                gradient.setLayoutParams(params2);
            }
        }

        // The navigation bar height is added to the existing bottom padding on every API level.
        // For example, 16 px of padding and a 48 px bar give 64 px, which keeps the last content
        // and buttons above the bar.
        mScrollView.setPadding(
                mScrollView.getPaddingStart(),
                mScrollView.getPaddingTop(),
                mScrollView.getPaddingEnd(),
                mScrollView.getPaddingBottom() + navigationBarHeight);
        mButtonContainer.setPadding(
                mButtonContainer.getPaddingStart(),
                mButtonContainer.getPaddingTop(),
                mButtonContainer.getPaddingEnd(),
                mButtonContainer.getPaddingBottom() + navigationBarHeight);
    }

    /**
     * Sets only visibility, maximum and color. The current value is set later in
     * populateWithChallengeData, either directly or by animation.
     */
    private void populateProgressBar(RoundedProgressView progressView, ProgressComponent progressInfo, int color) {
        if (progressInfo == null) {
            progressView.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.VISIBLE);
            progressView.setMaxProgress(progressInfo.getTarget());
            progressView.setMainColor(color);
        }
    }

    private void findViews() {
        mAppBarLayout = (AppBarLayout) findViewById(R.id.challenge_details_header_app_bar_layout);
        mCelebrationView = (CelebrationView) findViewById(R.id.challenge_details_header_celebration);
        mImage = (ImageView) findViewById(R.id.challenge_details_image);
        mHeaderTitle = (TextView) findViewById(R.id.challenge_details_header_title);
        mHeaderDate = (TextView) findViewById(R.id.challenge_details_header_date);
        mContentRequirement = (TextView) findViewById(R.id.challenge_details_content_requirement);
        mContentDescription = (TextView) findViewById(R.id.challenge_details_content_description);
        mContentPoints = (TextView) findViewById(R.id.challenge_details_content_points);
        mProgressBar = (RoundedProgressView) findViewById(R.id.challenge_details_content_progress_bar);
        mProgressDescription = (TextView) findViewById(R.id.challenge_details_content_progress_description);
        mProgressTimeLeft = (TextView) findViewById(R.id.challenge_details_content_time_left);
        mScrollView = findViewById(R.id.challenge_details_content_scroll_view);
        mButtonContainer = (ViewGroup) findViewById(R.id.challenge_details_content_button_container);
        mShareImagePreview = (ImageView) findViewById(R.id.challenge_share_preview_image);
        mShareUI = findViewById(R.id.share_content);
        mShareToolbar = findViewById(R.id.challenge_share_toolbar);
    }

    /**
     * Common fields are filled first, then the state-specific views and buttons, then progress.
     * The progress step relies on customize having already set the bar's maximum.
     */
    private void populateWithChallengeData() {
        // Fill in values that are filled out regardless of Challenge state.
        ChallengeUtils.enableTextView(mHeaderTitle, mComponent.getTitle());
        ChallengeUtils.enableTextView(mContentRequirement, mComponent.getCriteria());
        ChallengeUtils.enableTextView(mContentPoints, mComponent.getReward());
        // The image starts at scale zero and grows only in onSuccess. A failed load hits the empty
        // onError and leaves the image invisible.
        mImage.setScaleX(0.0f);
        mImage.setScaleY(0.0f);
        Picasso.with(getApplicationContext())
                .load(mComponent.getImageUri())
                .into(mImage, new Callback.EmptyCallback() {
                    @Override
                    public void onSuccess() {
                        // The 250 ms delay and the minimum duration run the scale-in after the
                        // image has loaded.
                        mImage.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setDuration(mAnimMinDuration)
                                .setStartDelay(250)
                                .setInterpolator(new FastOutSlowInInterpolator())
                                .start();
                    }
                });

        // Customize the view depending on the Challenge state
        switch (mState) {
            // A state not listed here skips customization, so the screen gets no buttons or
            // progress text.
            case "available":
                customizeAvailableView((AvailableDetailComponent) mComponent);
                break;
            case "inprogress":
                customizeInProgressView((InProgressDetailComponent) mComponent);
                break;
            case "failed":
                customizeFailedView((FailedDetailComponent) mComponent);
                break;
            case "completed":
                customizeCompletedView((DoneAndCompletedDetailComponent) mComponent);
                break;
            case "done":
                customizeDoneView((DoneAndCompletedDetailComponent) mComponent);
                break;
        }

        ProgressComponent progress = mComponent.getProgress();
        if (progress != null) {
            int currentValue = progress.getCurrent();
            // Done challenges show their final progress at once and start the celebration straight
            // away, with no animation.
            if (mState.equals("done")) {
                mCelebrationView.setVisibility(View.VISIBLE);
                mCelebrationView.start();
                mProgressBar.setProgress(currentValue);
            } else {
                // Find duration between min and max based on what interval the current value is in
                float interval = (float) currentValue / progress.getTarget();
                long duration = (long) AnimUtils.lerp(mAnimMinDuration, mAnimMaxDuration, interval);

                // Animate value of progress bar
                ValueAnimator animator = ValueAnimator.ofFloat(0, currentValue);
                animator.setDuration(duration);
                animator.setStartDelay(mAnimMinDuration);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mProgressBar.setProgress(Math.round((float) animation.getAnimatedValue()));
                    }
                });

                // When done animating, start animating a celebration if completed
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only completed challenges celebrate once the bar has filled. Done
                        // challenges were handled above without this animator.
                        if (TextUtils.equals(mState, "completed")) {
                            mCelebrationView.setVisibility(View.VISIBLE);
                            mCelebrationView.start();
                        }
                    }
                });
                animator.start();
            }
        }
    }

    /**
     * Offers the start action plus a "not now" button, which goes through onBackPressed and so
     * reports BACK.
     */
    private void customizeAvailableView(AvailableDetailComponent details) {
        ChallengeUtils.enableTextView(mContentDescription, details.getDescription());
        addActionButton(mButtonContainer, details.getStartAction());
        addBackButton(mButtonContainer, R.string.update_lifelog_dialog_button_not_now);
    }

    /**
     * Adds no buttons to the container, because restart and cancel live in the overflow menu built
     * by onCreateOptionsMenu.
     */
    private void customizeInProgressView(InProgressDetailComponent details) {
        populateProgressBar(mProgressBar, details.getProgress(), mThemeColor);
        ChallengeUtils.enableTextView(mProgressDescription, details.getProgressText());
        ChallengeUtils.enableTextView(mProgressTimeLeft, details.getTimeLeft());
    }

    /**
     * The progress bar uses the failed color instead of the theme color. Retry and dismiss are the
     * only buttons, with no back button.
     */
    private void customizeFailedView(FailedDetailComponent details) {
        int color = ContextCompat.getColor(this, R.color.challenge_failed_color);
        populateProgressBar(mProgressBar, details.getProgress(), color);
        ChallengeUtils.enableTextView(mProgressDescription, details.getProgressText());
        addActionButton(mButtonContainer, details.getRetryAction());
        addActionButton(mButtonContainer, details.getDismissAction());
    }

    /**
     * The next action is optional and goes before the share button when it exists.
     */
    private void customizeCompletedView(DoneAndCompletedDetailComponent details) {
        ChallengeUtils.enableTextView(mHeaderDate, details.getSubtitle(), 1);
        populateProgressBar(mProgressBar, details.getProgress(), mThemeColor);
        ChallengeUtils.enableTextView(mProgressDescription, details.getProgressText());
        ActionComponent action = details.getNextAction();
        if (action != null) {
            addActionButton(mButtonContainer, action);
        }
        addShareButton(mButtonContainer, R.string.social_sharing_actionbar_share_button, details);
    }

    /**
     * The same layout as completed, but with no next action.
     */
    private void customizeDoneView(DoneAndCompletedDetailComponent details) {
        ChallengeUtils.enableTextView(mHeaderDate, details.getSubtitle(), 1);
        populateProgressBar(mProgressBar, details.getProgress(), mThemeColor);
        ChallengeUtils.enableTextView(mProgressDescription, details.getProgressText());
        addShareButton(mButtonContainer, R.string.social_sharing_actionbar_share_button, details);
    }

    private void handleAction(ActionComponent action) {
        // The isFinishing check ignores taps that arrive after a finish has already been
        // requested, so a second tap cannot overwrite the result.
        if (!isFinishing()) {
            // The body's action is "op"; the operation says which one it is.
            String actionStr = action.getPerform().getBody().getOperation();
            // Unrecognised operations fall back to the BACK result. CLAIM is never produced
            // here.
            switch (actionStr) {
                case "accept":
                    finishWithResult(RESULT_ACTION_PERFORMED_ACCEPT);
                    break;

                case "retry":
                    finishWithResult(RESULT_ACTION_PERFORMED_RETRY);
                    break;

                case "dismiss":
                    finishWithResult(RESULT_ACTION_PERFORMED_DISMISS);
                    break;

                default:
                    finishWithResult(RESULT_ACTION_PERFORMED_BACK);
                    break;
            }
        }
    }

    /**
     * setResult is called before finish so the caller receives this code.
     */
    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // The permission handler needs this forwarded call to run the allowed or denied callback
        // registered in addShareButton.
        mRuntimePermissionActionHandler.onRequestPermissionsResult(this, requestCode,
                permissions, grantResults);
    }
}

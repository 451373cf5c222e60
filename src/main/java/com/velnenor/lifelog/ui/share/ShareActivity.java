/*
 * Builds a shareable image card for one activity summary. It reads an activity type, a date and
 * parallel arrays of detail titles and values from the launch intent, themes itself by that type,
 * and fills up to four detail rows. The user picks a background from a thumbnail grid or the
 * system image picker, can zoom it and can edit the title. Sharing draws the square image layout
 * into a bitmap and hands it to SharingUtils. Thumbnail retrieval and image decoding run as
 * AsyncTasks on one static single-thread executor, so they run one at a time in submission order.
 * The nested IntentBuilder produces the extras this activity reads, so both halves depend on the
 * same key constants.
 */
package com.velnenor.lifelog.ui.share;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.ui.RuntimePermissionActionHandler;
import com.velnenor.lifelog.ui.ZoomBitmapView;
import com.velnenor.lifelog.ui.widget.SquareRelativeLayout;
import com.velnenor.lifelog.utils.BitmapUtils;
import com.velnenor.lifelog.utils.LoadImageHelper;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.SharingUtils;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.TintUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareActivity extends AppCompatActivity {

    /**
     * Extra keys are written by IntentBuilder.build and read in onCreate and setUpValuesAndTexts,
     * so a key changed on one side must change on the other.
     */
    private static final String EXTRA_ACTIVITY_TYPE = "activityType";

    private static final String EXTRA_DATE = "date";

    private static final String EXTRA_DETAIL_TITLES = "detailTitles";

    private static final String EXTRA_DETAIL_VALUES = "detailValues";

    /**
     * Request code for the image picker; onActivityResult acts only on this code combined with
     * RESULT_OK.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Milliseconds the share menu item stays disabled after a tap, so a quick second tap cannot
     * start a second share.
     */
    private static final int DOUBLE_TAP_DELAY = 500;

    /**
     * Milliseconds the edit button stays visible after the title is tapped before
     * mShareEditButtonFadeTimeout fades it out.
     */
    private static final int SHARE_EDIT_BUTTON_TIMEOUT = 2500;

    private static final int SHARE_EDIT_BUTTON_FADE_DURATION = 800;

    /**
     * Static, so every instance of this activity shares it; with a single thread, an image load
     * queued behind a running thumbnail retrieval waits until that retrieval finishes.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private View mMainView;

    private ImageView mShareActivityIcon;

    private GradientDrawable mShareActivityIconBackground;

    private TextView mShareDateText;

    private View mShareEditButton;

    private EditText mShareTitle;

    private ZoomBitmapView mShareImageView;

    private SquareRelativeLayout mShareImageLayout;

    private GestureDetector mGestureDetector;

    private ScaleGestureDetector mScaleGestureDetector;

    private ProgressBar mProgressBar;

    private GridView mGrid;

    /**
     * There are four fixed detail slots; setUpValuesAndTexts fills only as many as both these
     * arrays and the incoming extras allow.
     */
    private final TextView[] mDetailTitles = new TextView[4];

    private final TextView[] mDetailValues = new TextView[4];

    private Context mContext;

    /**
     * Read from an integer resource and passed to RetrieveThumbnailTask as the grid size limit.
     */
    private int mMaxThumbnailGridItems;

    private Bundle mShareData;

    private LoadImageHelper mImageHelper;

    /**
     * The most recent image-loading task; handleUpdateImage cancels it before replacing it, and
     * onDestroy cancels it.
     */
    private AsyncTask<Void, Void, Bitmap> mCurrentTask;

    /**
     * The last bitmap shown. It stays null until the first image arrives, which is how updateImage
     * knows to fade out the initial background only once.
     */
    private Bitmap mBitmap;

    private ActivityType mActivityType;

    /**
     * Created on the first permission grant; the null check in loadThumbnails keeps later onStart
     * calls from starting another retrieval.
     */
    private RetrieveThumbnailTask mRetrieveThumbnailTask;

    /**
     * True while the edit button is visible and not yet fading; it stops hideEditTitleButton from
     * animating a button that is already hidden.
     */
    private boolean mShareEditButtonShowing;

    /**
     * Created with the activity on the main thread and used for the delayed re-enable of the share
     * item and for the edit button timeout.
     */
    private final Handler mHandler = new Handler();

    /**
     * Posted by showEditTitleButton and removed every time the button is shown or hidden, so at
     * most one timeout is pending.
     */
    private final Runnable mShareEditButtonFadeTimeout = new Runnable() {
        @Override
        public void run() {
            hideEditTitleButton(true);
        }
    };

    /**
     * Holds the pending callbacks between requestRuntimePermission and onRequestPermissionsResult.
     */
    private final RuntimePermissionActionHandler mRuntimePermissionActionHandler =
            new RuntimePermissionActionHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        mShareData = intent.getExtras();
        // Without extras there is no activity type to theme or display, so the activity finishes
        // at once; super.onCreate is still called because Android requires it.
        if (mShareData == null) {
            super.onCreate(savedInstanceState);
            finish();
        } else {
            // The theme comes from the activity type and is set before super.onCreate and
            // setContentView, so the inflated views pick up that type's styling.
            String type = mShareData.getString(EXTRA_ACTIVITY_TYPE);
            mActivityType = ActivityType.getActivityType(type);
            setTheme(mActivityType.getTheme());

            super.onCreate(savedInstanceState);

            // The application context, not the activity, is passed to the image helper and the
            // preference helpers.
            mContext = getApplicationContext();
            mImageHelper = new LoadImageHelper(mContext);

            setContentView(R.layout.share_layout);
            Toolbar toolbar = findViewById(R.id.share_toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setHomeAsUpIndicator(R.drawable.close);
            }

            mMainView = findViewById(R.id.share_main_view);
            mShareEditButton = findViewById(R.id.share_edit_button);
            mShareTitle = findViewById(R.id.share_title);
            mShareDateText = findViewById(R.id.share_date_text);
            mShareImageLayout = findViewById(R.id.share_image_layout);
            mShareActivityIcon = findViewById(R.id.share_activity_icon_image);
            // The cast requires the icon background view's drawable to be a GradientDrawable;
            // setActivityIconAndColors later recolors it with the activity's primary color.
            mShareActivityIconBackground = (GradientDrawable)
                    findViewById(R.id.share_activity_icon_bg).getBackground();
            mShareImageView = findViewById(R.id.shareImageView);

            mDetailTitles[0] = findViewById(R.id.share_detail_text1);
            mDetailTitles[1] = findViewById(R.id.share_detail_text2);
            mDetailTitles[2] = findViewById(R.id.share_detail_text3);
            mDetailTitles[3] = findViewById(R.id.share_detail_text4);

            mDetailValues[0] = findViewById(R.id.share_detail_value1);
            mDetailValues[1] = findViewById(R.id.share_detail_value2);
            mDetailValues[2] = findViewById(R.id.share_detail_value3);
            mDetailValues[3] = findViewById(R.id.share_detail_value4);
            mMaxThumbnailGridItems =
                    getResources().getInteger(R.integer.social_sharing_max_thumbnails);

            mProgressBar = findViewById(R.id.share_progress_bar);

            // Both detectors use the zoom view as their listener, so ZoomBitmapView must implement
            // the scale and gesture listener interfaces.
            mScaleGestureDetector = new ScaleGestureDetector(this, mShareImageView);
            mGestureDetector = new GestureDetector(this, mShareImageView);
            // Each event reaching the image layout is fed to both detectors for pinch and gesture
            // handling; returning false reports the event as not consumed.
            mShareImageLayout.setOnInterceptTouchEventListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mScaleGestureDetector.onTouchEvent(event);
                    mGestureDetector.onTouchEvent(event);

                    return false;
                }
            });

            // The title text is set in setUpValuesAndTexts before setUpEditableTitle forces the
            // title out of edit mode. setUpImageGrid must run here because loadThumbnails in
            // onStart passes mGrid to the retrieval task.
            showHintIfNeeded();
            setUpValuesAndTexts();
            setUpEditableTitle();
            setUpImageGrid();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the screen view on every start, including a return from the image picker.
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.SOCIAL_SHARING_VIEW)
                .reportEvents();
        // Runs on each start, so the permission check repeats; the thumbnail task itself is
        // created only once.
        loadThumbnails();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                             int[] grantResults) {
        // Forwards the result so the handler can run the allowed or denied action registered in
        // loadThumbnails.
        mRuntimePermissionActionHandler.onRequestPermissionsResult(
                this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        if (mCurrentTask != null) {
            // cancel(true) may interrupt the decode, and a cancelled AsyncTask does not run
            // onPostExecute, so no image is applied after destruction.
            mCurrentTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retval = true;
        int i = item.getItemId();
        // The home button shows a close icon and simply finishes the screen.
        if (i == android.R.id.home) {
            finish();
        } else if (i == R.id.action_share) {
            // Disabled until the DOUBLE_TAP_DELAY post below runs, so repeated taps within 500 ms
            // are ignored.
            item.setEnabled(false);
            // Leaves edit mode and hides the edit button without animation, so the title is
            // committed and the button is gone before the layout is drawn into a bitmap.
            prepareViewForSnapshot();
            Bitmap bitmap = BitmapUtils.getBitmapFromView(mShareImageLayout);
            SharingUtils.shareImage(getApplicationContext(), bitmap);
            sendAnalyticsEvent(EventAction.CLICK, EventLabel.SOCIAL_SHARING_SEND_SHARE_BUTTON);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    item.setEnabled(true);
                }
            }, DOUBLE_TAP_DELAY);
        } else {
            // Unknown menu items return false so other handlers can process them.
            retval = false;
        }
        return retval;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves title edit mode; only a back press outside edit mode closes the
        // screen.
        if (inEditMode()) {
            setTitleEditEnabled(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets up the GridView
     */
    private void setUpImageGrid() {
        mGrid = findViewById(R.id.share_image_grid);
        mGrid.setFocusable(false);
        mGrid.setFocusableInTouchMode(false);
    }

    /**
     * Requests storage read permission. On grant it starts thumbnail retrieval once; on denial it
     * finishes the activity.
     */
    private void loadThumbnails() {
        RuntimePermissionActionHandler.ResultActions resultActions =
                new RuntimePermissionActionHandler.ResultActions() {
            @Override
            public void allowed() {
                // Load the image thumbnails.
                if (mRetrieveThumbnailTask == null) {
                    ThumbnailGridAdapter.ThumbnailGridListener listener =
                            new ThumbnailGridAdapter.ThumbnailGridListener() {
                                @Override
                                public void onItemClicked(
                                        ThumbnailGridAdapter.Thumbnail thumbnail) {
                                    // A grid pick passes imported as false, so no progress bar is
                                    // shown and the grid's selection marker is kept.
                                    handleUpdateImage(Uri.fromFile(new File(thumbnail.path)), false);
                                }

                                @Override
                                public void onPickImageButtonClicked() {
                                    // Opens the system picker for any openable image; the chosen
                                    // URI arrives in onActivityResult under REQUEST_CODE.
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    startActivityForResult(intent, REQUEST_CODE);
                                    sendAnalyticsEvent(EventAction.CLICK,
                                            EventLabel.SOCIAL_SHARING_PICK_IMAGE_BUTTON);
                                }
                            };

                    mRetrieveThumbnailTask = new RetrieveThumbnailTask(ShareActivity.this,
                            mGrid, mMaxThumbnailGridItems, listener);
                    // Runs on the shared single-thread executor, so a later image load waits
                    // behind it.
                    mRetrieveThumbnailTask.executeOnExecutor(sExecutor);
                }
            }

            @Override
            public void denied() {
                // Without storage access there is nothing to pick from, so the whole screen
                // closes.
                finish();
            }
        };

        // Check we're allowed to load anything.
        mRuntimePermissionActionHandler.requestRuntimePermission(this,
                resultActions, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Fills the title from the activity type's string resource and the date and detail rows from
     * extras. Both detail arrays must be present; IntentBuilder always puts them, even when empty.
     */
    private void setUpValuesAndTexts() {
        mShareTitle.setText(mActivityType.getTitleResId());
        // When the builder set no date, this extra is absent and the date view receives null text.
        mShareDateText.setText(mShareData.getString(EXTRA_DATE));

        String[] detailTitles = mShareData.getStringArray(EXTRA_DETAIL_TITLES);
        String[] detailValues = mShareData.getStringArray(EXTRA_DETAIL_VALUES);
        // Bounds the loop by the smallest of all four lengths. For example, with four slots and
        // three titles and three values, three rows are filled and the fourth slot keeps its
        // layout visibility.
        int numDetailItems = Math.min(Math.min(mDetailTitles.length, mDetailValues.length),
                Math.min(detailTitles.length, detailValues.length));
        for (int i = 0; i < numDetailItems; i++) {
            setText(mDetailTitles[i], detailTitles[i]);
            setText(mDetailValues[i], detailValues[i]);
        }

        setActivityIconAndColors(mActivityType);
    }

    /**
     * Shows the hint until its OK button stores the dismissal in preferences; every later launch
     * hides the hint immediately.
     */
    private void showHintIfNeeded() {
        boolean showHint = !SharedPreferencesHelper.isSocialSharingHintDismissed(mContext);
        final View hintView = findViewById(R.id.share_hint_layout);

        if (showHint) {
            Button okButton = findViewById(R.id.share_hint_button);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hintView.setVisibility(View.GONE);
                    SharedPreferencesHelper.setSocialSharingHintDismissed(mContext);
                }
            });
        } else {
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * The activity icon is tinted white over a circle in the type's primary color. The edit button
     * background and both hint icons take that same color.
     */
    private void setActivityIconAndColors(ActivityType activityType) {
        mShareActivityIcon.setImageResource(activityType.getShareIcon());
        mShareActivityIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mShareActivityIconBackground.setColor(activityType.getPrimaryColor());

        ImageView editBackground = findViewById(R.id.share_edit_button_bg);
        TintUtils.tintImageWithActivityColor(editBackground, activityType.getPrimaryColor());

        ImageView hintNavigationIcon = findViewById(R.id.share_hint_navigation_icon);
        TintUtils.tintImageWithActivityColor(hintNavigationIcon, activityType.getPrimaryColor());

        ImageView hintEditIcon = findViewById(R.id.share_hint_edit_icon);
        TintUtils.tintImageWithActivityColor(hintEditIcon, activityType.getPrimaryColor());
    }

    /**
     * Making the slot visible here means unfilled slots keep whatever visibility the layout gives
     * them.
     */
    private void setText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored; an OK result without a URI is only
        // logged.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                handleUpdateImage(data.getData(), true);
            } else {
                Logger.d("Empty uri from image picker");
            }
        }
    }

    /**
     * Checks the permission again without requesting it; if it is not granted, the call does
     * nothing. Cancelling the previous task first means a slower earlier load cannot overwrite a
     * newer choice, because a cancelled AsyncTask skips onPostExecute.
     */
    private void handleUpdateImage(final Uri uri, final boolean imported) {
        boolean wouldPass = RuntimePermissionsUtils.isAllPermissionsGranted(
                ShareActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (wouldPass) {
            AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected void onPreExecute() {
                    // Only picker imports show the progress bar; grid picks do not.
                    if (imported) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected Bitmap doInBackground(Void... voids) {
                    // Runs on the executor thread and may return null.
                    return mImageHelper.getImage(uri);
                }

                @Override
                protected void onPostExecute(final Bitmap bitmap) {
                    // A null result keeps the current image, but the progress bar is hidden either
                    // way.
                    if (bitmap != null) {
                        updateImage(bitmap, imported);
                    }
                    mProgressBar.setVisibility(View.GONE);
                }
            };
            if (mCurrentTask != null) {
                mCurrentTask.cancel(true);
            }
            mCurrentTask = task;
            mCurrentTask.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Shows the bitmap in the zoom view. clearSelection is true only for picker imports: marker -1
     * removes the grid highlight, since the picked image is not one of the thumbnails. The cast
     * requires the grid's adapter to be a ThumbnailGridAdapter.
     */
    private void updateImage(Bitmap bitmap, boolean clearSelection) {
        mShareImageView.setImageBitmap(bitmap);
        // mBitmap is still null only before the first image, so the initial background fades just
        // once.
        if (mBitmap == null) {
            hideInitBackground();
        }
        if (clearSelection) {
            ThumbnailGridAdapter adapter = (ThumbnailGridAdapter) mGrid.getAdapter();
            adapter.updateMarker(-1);
        }
        mBitmap = bitmap;
    }

    /**
     * Fades the placeholder background out over 500 ms, but only while it is visible. Setting
     * alpha 0 and GONE at the end keeps it hidden, because a view animation does not change the
     * view's real properties.
     */
    private void hideInitBackground() {
        final View initBackground = findViewById(R.id.share_init_background);
        if (initBackground.getVisibility() == View.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    initBackground.setVisibility(View.VISIBLE);
                    initBackground.setAlpha(1.0f);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    initBackground.setAlpha(0.0f);
                    initBackground.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            initBackground.startAnimation(animation);
        }
    }

    /**
     * Edit mode is derived from the title's focusability. setTitleEditEnabled is the only method
     * here that changes it, so focusability serves as the mode flag.
     */
    private boolean inEditMode() {
        return mShareTitle.isFocusable();
    }

    /**
     * Edit flow: tapping the title shows the edit button, and tapping that button enters edit
     * mode. The IME Done action, a back press or a touch on the main view leaves it.
     */
    private void setUpEditableTitle() {
        // Forces the title to start in non-edit mode whatever focusability the layout gives it.
        setTitleEditEnabled(false);
        mShareTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!inEditMode()) {
                    showEditTitleButton();
                }
            }
        });
        mShareEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTitleEditEnabled(true);
                sendAnalyticsEvent(EventAction.EDIT, EventLabel.SOCIAL_SHARING_EDIT_TITLE_BUTTON);
            }
        });
        mShareTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean retval = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setTitleEditEnabled(false);
                    retval = true;
                }
                return retval;
            }
        });
        mMainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Acts only on ACTION_DOWN. A touch while editing commits the title; otherwise the
                // touch fades the edit button. Returning false leaves the event unconsumed.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (inEditMode()) {
                        setTitleEditEnabled(false);
                    } else {
                        hideEditTitleButton(true);
                    }
                }

                return false;
            }
        });
    }

    /**
     * Restarts the timeout on each call. For example, if the title is tapped at 0 ms and again at
     * 1000 ms, the fade starts at 3500 ms, not at 2500 ms.
     */
    private void showEditTitleButton() {
        mShareEditButtonShowing = true;
        mShareEditButton.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mShareEditButtonFadeTimeout);
        mHandler.postDelayed(mShareEditButtonFadeTimeout, SHARE_EDIT_BUTTON_TIMEOUT);
    }

    /**
     * Hides the button immediately when fadeOut is false or the button is not showing; otherwise
     * it runs an 800 ms fade. Clearing the flag when the fade starts stops a second hide during
     * the fade from starting another animation.
     */
    private void hideEditTitleButton(boolean fadeOut) {
        mHandler.removeCallbacks(mShareEditButtonFadeTimeout);
        if (fadeOut && mShareEditButtonShowing) {
            AlphaAnimation fadeAnimation = new AlphaAnimation(1f, 0f);
            fadeAnimation.setDuration(SHARE_EDIT_BUTTON_FADE_DURATION);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    mShareEditButtonShowing = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Alpha is left at 1 so the next showEditTitleButton shows the button fully
                    // opaque.
                    mShareEditButton.setAlpha(1);
                    mShareEditButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            mShareEditButton.startAnimation(fadeAnimation);
        } else {
            mShareEditButton.setVisibility(View.GONE);
            mShareEditButtonShowing = false;
        }
    }

    /**
     * Does nothing when the title is already in the requested mode. Enabling hides the edit
     * button, makes the title focusable, selects all its text and shows the keyboard 200 ms later.
     * Disabling hides the keyboard, trims the text and makes the title non-focusable, which ends
     * edit mode.
     */
    private void setTitleEditEnabled(final boolean enabled) {
        if (inEditMode() != enabled) {
            final InputMethodManager keyboard =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (enabled) {
                hideEditTitleButton(true);

                mShareTitle.setLongClickable(true);
                mShareTitle.setFocusable(true);
                mShareTitle.setFocusableInTouchMode(true);
                mShareTitle.requestFocus();
                mShareTitle.setSelection(0, mShareTitle.getText().length());
                mShareTitle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        keyboard.showSoftInput(mShareTitle, 0);
                    }
                }, 200);
            } else {
                keyboard.hideSoftInputFromWindow(mShareTitle.getWindowToken(), 0);

                // Trimming happens on every exit, so "  Morning run  " is stored as "Morning run",
                // and a title of only spaces becomes empty.
                String text = mShareTitle.getText().toString().trim();
                mShareTitle.setText(text);
                mShareTitle.setLongClickable(false);
                mShareTitle.setFocusable(false);
                mShareTitle.setFocusableInTouchMode(false);
            }
        }
    }

    /**
     * Called just before the snapshot so neither edit mode nor the edit button is captured.
     */
    private void prepareViewForSnapshot() {
        setTitleEditEnabled(false);
        hideEditTitleButton(false);
    }

    private void sendAnalyticsEvent(EventAction eventAction, EventLabel eventLabel) {
        // Each sharing event is labelled with the activity type's enum name.
        Event event = EventFactory.createEvent(EventCategory.SHARING, eventAction,
                eventLabel, mActivityType.name());
        Analytics.createBuilder(AnalyticService.GOOGLE)
                    .setAccountType(AccountType.CLIENT)
                    .addUserEvent(event)
                    .reportEvents();
    }

    /**
     * Collects metrics for one activity and builds the launch intent for ShareActivity. Only
     * metrics relevant to the activity type and greater than zero become detail rows, in a fixed
     * order per type.
     */
    public static class IntentBuilder {

        private final Context mContext;

        private final ActivityType mActivityType;

        private final boolean mIsImperialUnits;

        private String mDateString;

        private long mDuration;

        private int mSteps;

        private int mActiveCalories;

        private float mDistance;

        private float mPace;

        private long mDeepSleep;

        private long mLightSleep;

        private long mTotalSleep;

        private int mTotalCalories;

        private int mPassiveCalories;

        /**
         * asImperialUnits selects the unit system for distance and pace formatting in build.
         */
        public IntentBuilder(Context context, ActivityType activityType, boolean asImperialUnits) {
            mContext = context;
            mActivityType = activityType;
            mIsImperialUnits = asImperialUnits;
        }

        public IntentBuilder setDateString(String dateString) {
            mDateString = dateString;
            return this;
        }

        /**
         * Duration is in milliseconds, since build formats it with
         * getMillisecondsFormattedStringWithUnit.
         */
        public IntentBuilder setDuration(long duration) {
            mDuration = duration;
            return this;
        }

        public IntentBuilder setActiveCalories(int activeCalories) {
            mActiveCalories = activeCalories;
            return this;
        }

        public IntentBuilder setSteps(int steps) {
            mSteps = steps;
            return this;
        }

        public IntentBuilder setPace(float pace) {
            mPace = pace;
            return this;
        }

        public IntentBuilder setDistance(float distance) {
            mDistance = distance;
            return this;
        }

        /**
         * Like the other sleep values, this is in milliseconds and formatted by TimeUtils in
         * build.
         */
        public IntentBuilder setDeepSleep(long deepSleep) {
            mDeepSleep = deepSleep;
            return this;
        }

        public IntentBuilder setLightSleep(long lightSleep) {
            mLightSleep = lightSleep;
            return this;
        }

        public IntentBuilder setTotalSleep(long totalSleep) {
            mTotalSleep = totalSleep;
            return this;
        }

        public IntentBuilder setPassiveCalories(int passiveCalories) {
            mPassiveCalories = passiveCalories;
            return this;
        }

        public IntentBuilder setTotalCalories(int totalCalories) {
            mTotalCalories = totalCalories;
            return this;
        }

        /**
         * Titles and values are always added in pairs, so their indices match. For example,
         * RUNNING with duration 1800000, distance 5, active calories 0 and pace 6 yields three
         * rows: time, distance and average pace; calories are skipped because the value is 0.
         */
        public Intent build() {
            Intent intent = new Intent();
            Resources res = mContext.getResources();
            intent.setClass(mContext, ShareActivity.class);
            // Stores the type's string form; onCreate maps it back with
            // ActivityType.getActivityType.
            intent.putExtra(EXTRA_ACTIVITY_TYPE, mActivityType.getType());
            // The date is optional; when it is unset the extra is omitted.
            if (mDateString != null) {
                intent.putExtra(EXTRA_DATE, mDateString);
            }

            ArrayList<String> detailsTitles = new ArrayList<>();
            ArrayList<String> detailsValues = new ArrayList<>();
            // Per type, STEPS gives at most one row, WALKING, BICYCLE, SLEEP and CALORIES at most
            // three, TRANSPORTATION at most two and RUNNING at most four. Any other type gives
            // none, which fits the four detail slots in the activity.
            switch (mActivityType) {
                case STEPS:
                    if (mSteps > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_steps));
                        detailsValues.add(PresentationHelper.getValue(mSteps, false));
                    }
                    break;
                case WALKING:
                case BICYCLE:
                    if (mDuration > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_time));
                        detailsValues.add(
                                TimeUtils.getMillisecondsFormattedStringWithUnit(
                                        mContext, mDuration));
                    }
                    if (mDistance > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_distance));
                        detailsValues.add(PresentationHelper.getDistanceWithUnit(
                                res, mDistance, mIsImperialUnits));
                    }
                    if (mActiveCalories > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_calories));
                        detailsValues.add(PresentationHelper.getValue(mActiveCalories, false));
                    }
                    break;
                case RUNNING:
                    if (mDuration > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_time));
                        detailsValues.add(
                                TimeUtils.getMillisecondsFormattedStringWithUnit(
                                        mContext, mDuration));
                    }
                    if (mDistance > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_distance));
                        detailsValues.add(PresentationHelper.getDistanceWithUnit(
                                res, mDistance, mIsImperialUnits));
                    }
                    if (mActiveCalories > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_calories));
                        detailsValues.add(PresentationHelper.getValue(mActiveCalories, false));
                    }
                    if (mPace > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_average_pace));
                        detailsValues.add(PresentationHelper.getPaceWithUnit(
                                res, mPace, mIsImperialUnits));
                    }
                    break;
                case TRANSPORTATION:
                    if (mDuration > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_time));
                        detailsValues.add(
                                TimeUtils.getMillisecondsFormattedStringWithUnit(
                                        mContext, mDuration));
                    }
                    if (mDistance > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_distance));
                        detailsValues.add(PresentationHelper.getDistanceWithUnit(
                                res, mDistance, mIsImperialUnits));
                    }
                    break;
                case SLEEP:
                    if (mTotalSleep > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_total_sleep));
                        detailsValues.add(
                                TimeUtils.getMillisecondsFormattedStringWithUnit(
                                        mContext, mTotalSleep));
                    }
                    if (mDeepSleep > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_deep_sleep));
                        detailsValues.add(
                                TimeUtils.getMillisecondsFormattedStringWithUnit(
                                        mContext, mDeepSleep));
                    }
                    if (mLightSleep > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_light_sleep));
                        detailsValues.add(
                                TimeUtils.getMillisecondsFormattedStringWithUnit(
                                        mContext, mLightSleep));
                    }
                    break;
                case CALORIES:
                    if (mTotalCalories > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_total_calories));
                        detailsValues.add(PresentationHelper.getValue(mTotalCalories, false));
                    }
                    if (mPassiveCalories > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_passive_calories));
                        detailsValues.add(PresentationHelper.getValue(mPassiveCalories, false));
                    }
                    if (mActiveCalories > 0) {
                        detailsTitles.add(res.getString(R.string.social_sharing_active_calories));
                        detailsValues.add(PresentationHelper.getValue(mActiveCalories, false));
                    }
                    break;
                default:
                    break;
            }

            // Both arrays are always put, even when empty, so setUpValuesAndTexts receives
            // non-null arrays.
            intent.putExtra(EXTRA_DETAIL_TITLES,
                    detailsTitles.toArray(new String[detailsTitles.size()]));
            intent.putExtra(EXTRA_DETAIL_VALUES,
                    detailsValues.toArray(new String[detailsValues.size()]));

            return intent;
        }
    }
}

/*
 * Builds the Android views for server-described cards in a RecyclerView feed: text, image,
 * image-with-text, chart, action-button and divider components, plus an optional share button and
 * a multi-question feedback form. getViewForComponent picks a factory method by the component's
 * runtime type. Most factories inflate a layout against the holder's content view without
 * attaching it, and several apply the component's background color. Action clicks and feedback
 * answers post to the server through DataRetriever off the main thread and report analytics
 * events, while image loads and button re-enabling are posted back through one main-looper
 * Handler. Feedback navigation stores its position in the Card's feedback index, which
 * setUpFeedBackForm resets to 0 before any answer, Next or Previous click reads it.
 */
package com.velnenor.lifelog.ui.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.cards.ActionComponent;
import com.velnenor.lifelog.model.cards.Card;
import com.velnenor.lifelog.model.cards.CardActionResponse;
import com.velnenor.lifelog.model.cards.CardFeedbackResponse;
import com.velnenor.lifelog.model.cards.CardTag;
import com.velnenor.lifelog.model.cards.ChartComponent;
import com.velnenor.lifelog.model.cards.Component;
import com.velnenor.lifelog.model.cards.DividerComponent;
import com.velnenor.lifelog.model.cards.ImageComponent;
import com.velnenor.lifelog.model.cards.ImageTextComponent;
import com.velnenor.lifelog.model.cards.Perform;
import com.velnenor.lifelog.model.cards.TextComponent;
import com.velnenor.lifelog.service.DataRetriever;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.share.ShareImageActivity;
import com.velnenor.lifelog.utils.BitmapUtils;
import com.velnenor.lifelog.utils.CardUtils;
import com.velnenor.lifelog.utils.PicassoUtils;
import com.velnenor.lifelog.utils.SharingUtils;
import com.velnenor.lifelog.utils.TextViewUtils;
import com.velnenor.lifelog.utils.TintUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * A collection of utilities methods for creating default cards with different components.
 */
public class CardComponentUtils {

    /**
     * Bound to the main looper, so Runnables posted from the action button's worker thread or from
     * UI callbacks run on the UI thread. It is shared by every static method here.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * validateAuthority compares an action URL's encoded authority against this exact string. Only
     * URLs that match are eligible for mapping to an in-app intent.
     */
    private final static String LIFELOG_WEB_URL_AUTHORITY = "app.lifelog.velnenor.com";
    /**
     * Query parameter of an action URL that names an in-app destination. Its value is compared
     * with the SERVER_* ids in getLifelogCardIntent.
     */
    private final static String LIFELOG_CARD_INTENT = "lifelog_intent_action";

    /**
     * Intent actions that getLifelogCardIntent creates for the matching SERVER_* id. For example,
     * open_sleep_V2 maps to OPEN_SLEEP_GRAPHVIEW, and open_steps_with_goal_hint maps to
     * OPEN_STEPS_GRAPHVIEW_WITH_GOAL_HINT.
     */
    public final static String LIFELOG_OPEN_SLEEP_GRAPHVIEW_INTENT =
            "com.velnenor.lifelog.OPEN_SLEEP_GRAPHVIEW";
    public final static String LIFELOG_OPEN_STEPS_GRAPHVIEW_INTENT =
            "com.velnenor.lifelog.OPEN_STEPS_GRAPHVIEW";
    public final static String LIFELOG_OPEN_STEPS_GRAPHVIEW_WITH_GOAL_HINT_INTENT =
            "com.velnenor.lifelog.OPEN_STEPS_GRAPHVIEW_WITH_GOAL_HINT";
    public final static String LIFELOG_OPEN_CHALLENGE_INTENT =
            "com.velnenor.lifelog.OPEN_CHALLENGES";
    private final static String LIFELOG_LINK_ACCOUNT_INTENT =
            "com.velnenor.lifelog.SHOW_LINK_ACCOUNT";

    /**
     * Values the server can put in the lifelog_intent_action parameter. They are matched with
     * contentEquals, so the match is exact and case-sensitive.
     */
    private final static String SERVER_OPEN_STEPS_ID = "open_steps";
    private final static String SERVER_OPEN_SLEEP_ID = "open_sleep_V2";
    private final static String SERVER_OPEN_STEPS_WITH_GOAL_HINT_ID = "open_steps_with_goal_hint";
    private final static String SERVER_OPEN_CHALLENGES_ID = "open_challenges";
    private final static String SERVER_LINK_ACCOUNT_ID = "link_accounts_V2";

    /**
     * Indexes into a feedback question's options array. The first option goes to the "yes" radio
     * button and the second to the "no" one, so every question needs at least two options.
     */
    private static final int FEEDBACK_OPTION_FIRST = 0;
    private static final int FEEDBACK_OPTION_SECOND = 1;
    /**
     * Length in milliseconds of the expand and collapse animations for the feedback form.
     */
    private static final int FEEDBACK_ANIMATION_DURATION = 200;
    /**
     * Milliseconds between an answer click and the form advancing or collapsing, so the chosen
     * option stays visible briefly.
     */
    private static final int FEEDBACK_ANSWER_DELAY = 900;

    /**
     * Width-to-height ratio used when a component's own ratio is below 0.1, for example when its
     * width is 0. A 320 px wide image view then gets a height of round(320 / 1.6) = 200.
     */
    private static final float DEFAULT_RATIO = 1.6f;
    /**
     * Picasso tag set on every card image request. Picasso can pause, resume or cancel all
     * requests that share a tag at once.
     */
    public static final String CARD_IMAGE_TAG = "card_image_tag";

    /**
     * Feedback posts run on this one thread in click order, not on AsyncTask's default executor.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Converts the component's size to pixels by multiplying by density, then lets
     * CardUtils.rebuildImageUri build the request URI. The scale argument is the truncated
     * density. Example: density 2.75 and a 100x50 component give 275x137 px with scale 2.
     */
    private static Uri getModifiedUriForImage(ImageComponent component, float density) {
        int desiredWidth = (int) (component.getWidth() * density);
        int desiredHeight = (int) (component.getHeight() * density);

        Uri imageUri = Uri.parse(component.getUri());

        return CardUtils.rebuildImageUri(imageUri, (int) density, desiredWidth, desiredHeight);
    }

    /**
     * Creates a new feedback view that can be used to get feedback from the user.
     *
     * @param context Context.
     * @param parent Parent view.
     * @return The feedback question view.
     */
    public static View getFeedbackQuestionView(Context context, ViewGroup parent) {
        // The parent supplies layout params only; attachToRoot is false, so the caller must add
        // the view itself, as setUpFeedbackView does.
        return LayoutInflater.from(context).inflate(R.layout.card_feedback_question,
                parent, false);
    }

    /**
     * Creates the view for a {@link Component}, set background color and return the
     * final view.
     *
     * <p>The view will be added to the {@link android.support.v7.widget.RecyclerView} within the
     * {@link CardViewHolder}.
     *
     * @param component the component.
     * @param holder to get the parent view.
     * @return the view ready to be attached to the {@link android.support.v7.widget.RecyclerView}
     */
    public static View getViewForComponent(Component component,
            CardViewHolder holder) {
        // Passes no card id or tag. Action buttons built through this overload post a null card
        // id, and their usage data starts with null,null,null.
        return getViewForComponent(component, holder, null, null);
    }

    /**
     * Creates the view for a {@link Component}, set background color and return the
     * final view.
     * <p>The view will be added to the {@link android.support.v7.widget.RecyclerView} within the
     * {@link CardViewHolder}.
     *
     * @param component the component.
     * @param holder to get the parent view.
     * @param id the id of the card
     * @param cardTag the deep link parameters of the card
     * @return the view ready to be attached to the {@link android.support.v7.widget.RecyclerView}
     */
    public static View getViewForComponent(Component component,
            CardViewHolder holder, String id, CardTag cardTag) {
        // Stays null for component types not listed below. createActions can also return null, so
        // callers must handle a null view.
        View v = null;
        // Uses the item view's context so inflation gets the theme of the RecyclerView row.
        Context context = getContext(holder);
        LayoutInflater inflater = LayoutInflater.from(context);

        if (component instanceof TextComponent) {
            v = createTextView((TextComponent) component, inflater, holder, context);

        } else if (component instanceof ImageComponent) {
            v = createImageView((ImageComponent) component, inflater, holder, context);
        } else if (component instanceof ImageTextComponent) {
            v = createImageTextView((ImageTextComponent) component, inflater, holder, context);
        } else if (component instanceof ChartComponent) {
            // Charts come from CardChartFactory and get no setBackground call here. The divider
            // branch also gets none.
            v = CardChartFactory.getChart(context, (ChartComponent) component);
        } else if (component instanceof ActionComponent) {
            v = createActions((ActionComponent) component, inflater, holder, context, id, cardTag);
        } else if (component instanceof DividerComponent) {
            v = createDividerView(inflater, holder);
        }

        return v;
    }

    private static Context getContext(RecyclerView.ViewHolder holder) {
        return holder.itemView.getContext();
    }

    private static View createTextView(TextComponent component, LayoutInflater inflater,
                                       CardViewHolder holder, Context context) {
        // Inflated against mContentView only for layout params; the view is returned unattached.
        View view = inflater.inflate(R.layout.card_text_component, holder.mContentView, false);
        LinearLayout textLayout = (LinearLayout) view.findViewById(R.id.card_texts);

        // The styled text is built in code and added into the layout's card_texts container.
        TextView styledTextView = createStyledTextView(component, context);
        textLayout.addView(styledTextView);
        setBackground(view, component);
        return view;
    }

    /**
     * Creates an image view for a component and adds a callback for getting the image.
     *
     * @param imageComponent The component.
     * @param inflater Layout inflater to use for layout.
     * @param holder View holder to find the views.
     * @param context Context to be used for Picasso-call.
     * @return Image view.
     */
    public static View createImageView(ImageComponent imageComponent,
                                       LayoutInflater inflater, CardViewHolder holder,
                                       Context context) {
        View view = inflater.inflate(R.layout.card_image_component, holder.mContentView, false);

        // limit the scaling factor to 3
        final float density = Math.min(context.getResources().getDisplayMetrics().density, 3);

        // The image is requested only after the view's own width is known.
        final ImageView imageView = (ImageView) view.findViewById(R.id.card_image);
        // The view's width is only known after layout, so the sizing runs later on the view's
        // message queue. If the width is still 0 when it runs, no image is requested.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                // Float division. For example, a 400x250 component gives 1.6.
                float calculatedRatio =
                        (float) imageComponent.getWidth() / imageComponent.getHeight();

                float tempRatio = calculatedRatio < 0.1 ? DEFAULT_RATIO : calculatedRatio;
                final int desiredWidth = imageView.getWidth();
                // The height follows the view's real width while keeping the component's aspect
                // ratio. For example, a width of 1080 at ratio 1.6 gives 675.
                final int desiredHeight = Math.round(desiredWidth / tempRatio);

                if (desiredWidth > 0) {
                    // The URI uses the density capped at 3, while the requested pixel size comes
                    // from the laid-out view's width.
                    getImage(imageView,
                            getModifiedUriForImage(imageComponent, density).toString(),
                            desiredWidth, desiredHeight, context);
                }
            }
        });

        setBackground(view, imageComponent);
        return view;
    }

    /**
     * Lays out an optional image beside a column of styled texts. When there is no image
     * component, its container is hidden and no load starts.
     */
    private static View createImageTextView(ImageTextComponent component, LayoutInflater inflater,
                                            CardViewHolder holder, Context context) {
        // Inflate the view
        View view = inflater.inflate(R.layout.card_image_text_component, holder.mContentView, false);

        ViewGroup imageContainerView = (ViewGroup) view.findViewById(R.id.card_image_container);
        ImageView imageView = (ImageView) view.findViewById(R.id.card_image);
        LinearLayout textsView = (LinearLayout) view.findViewById(R.id.card_texts);

        // setup image
        setupImageTextLayout(component, imageContainerView, textsView);
        // The image component is optional; null takes the else branch.
        ImageComponent imageComponent = component.getImage();
        if (imageComponent != null) {
            // Truncated to int, so a density of 2.75 becomes 2 for both the URI and the requested
            // size. Unlike createImageView, it is not capped at 3.
            final int density = (int) context.getResources().getDisplayMetrics().density;

            // The URI is passed through Uri.decode before loading. The size is the component size
            // times the truncated density, so 48x48 at density 3 requests 144x144 px.
            getImage(imageView, Uri.decode(getModifiedUriForImage(imageComponent, density).toString()),
                    imageComponent.getWidth() * density , imageComponent.getHeight() * density, context);
        } else {
            // With no image component, the container is hidden and getImage is never called.
            imageContainerView.setVisibility(View.GONE);
        }

        // setup text-views
        TextComponent[] texts = component.getTexts();
        // Null texts leave the card_texts container empty.
        if (texts != null) {
            boolean firstItem = true;
            for (TextComponent textComponent : texts) {
                TextView textView = createStyledTextView(textComponent, context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The first text sits flush. Each later text gets a top margin of
                // card_chart_legend_margin_tiny to space the lines.
                int extraMargin = firstItem ? 0 :
                        context.getResources().getDimensionPixelSize(
                                R.dimen.card_chart_legend_margin_tiny);
                layoutParams.setMargins(0, extraMargin, 0, 0);
                textsView.addView(textView, layoutParams);

                firstItem = false;
            }
        }

        setBackground(view, component);
        return view;
    }

    /**
     * Returns null unless the component has a perform URL that is not empty. The click handler
     * disables the button, posts the action, picks an intent, starts it and re-enables the button
     * 300 ms later.
     */
    public static View createActions(ActionComponent component, LayoutInflater inflater,
                                     CardViewHolder holder, Context context, String id,
                                     CardTag cardTag) {
        final Perform perform = component.getPerform();
        if (perform != null && !TextUtils.isEmpty(perform.getUrl())) {
            View buttonsContainer = inflater
                    .inflate(R.layout.card_buttons_component, holder.getContentView(), false);
            Button button = (Button) buttonsContainer.findViewById(R.id.card_button);

            // The theme comes from holder.setTheme. When it is set, the button text takes that
            // activity type's primary color; otherwise the layout's color stays.
            String theme = holder.getTheme();
            if (theme != null) {
                int primaryColor = ActivityType.getActivityType(theme).getPrimaryColor();
                button.setTextColor(primaryColor);
            }

            button.setText(component.getText());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Disabled at once so repeat taps do nothing while the worker thread runs.
                    // Re-enabling is posted to mHandler after startActivity.
                    v.setEnabled(false);
                    // postAction and the activity launch run one after the other on this new
                    // thread. Navigation therefore starts only after postAction returns.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                        // The payload carries the component's action id and the card id given to
                        // createActions, which can be null.
                        CardActionResponse feedback = new CardActionResponse();
                        feedback.setActionIdValue(component.getId());
                        feedback.setCardIdValue(id);
                        DataRetriever retriever = new DataRetriever(context);
                        retriever.postAction(feedback.getFeedbackArrayObject());

                        String performUrlString = perform.getUrl();
                        if (performUrlString != null) {
                            // Fallback intent: a generic ACTION_VIEW on the URL. It is kept when
                            // the URL has no lifelog_intent_action or its authority does not
                            // match.
                            Uri actionURI = Uri.parse(performUrlString);
                            String lifelogIntentAction =
                                    actionURI.getQueryParameter(LIFELOG_CARD_INTENT);

                            Intent cardIntent = new Intent(Intent.ACTION_VIEW, actionURI);

                            // Both conditions are needed for in-app routing. Example: a URL on
                            // LIFELOG_WEB_URL_AUTHORITY with query
                            // lifelog_intent_action=open_steps&day=3 becomes OPEN_STEPS_GRAPHVIEW
                            // with string extras lifelog_intent_action=open_steps and day=3.
                            if (lifelogIntentAction != null && !lifelogIntentAction.isEmpty()
                                    && validateAuthority(actionURI)) {
                                // Usage data reads type,version,data,actionId. It is reported as
                                // soon as the parameter and authority pass, before the id is known
                                // to be valid.
                                String usageData = createUsageDataForCardAction(cardTag,
                                    lifelogIntentAction);

                                Event event = EventFactory.createEvent(EventCategory.CARD,
                                  EventAction.CLICK, EventLabel.CARD_ACTION, usageData);

                                Analytics.createBuilder(AnalyticService.ALL)
                                  .setAccountType(AccountType.CLIENT)
                                  .addUserEvent(event)
                                  .reportEvents();

                                // Returns null for ids not in the SERVER_* list; the else branch
                                // below handles that case.
                                cardIntent = getLifelogCardIntent(lifelogIntentAction);

                                if (cardIntent != null) {
                                    // Every query parameter is copied as a string extra, including
                                    // lifelog_intent_action itself. For a repeated name,
                                    // getQueryParameter gives only the first value.
                                    Set<String> paramSet = actionURI.getQueryParameterNames();

                                    for (String string : paramSet) {
                                        cardIntent.putExtra(string,
                                                actionURI.getQueryParameter(string));
                                    }
                                } else {
                                    // If the lifelog_intent_action is set for an unknown action,
                                    // still need to launch an intent
                                    cardIntent = new Intent(Intent.ACTION_VIEW, actionURI);
                                }
                            }

                            // Started from the worker thread with the item view's context. The
                            // button is re-enabled after SECOND_IN_MILLIS * 300 / 1000 = 300 ms on
                            // the main thread.
                            context.startActivity(cardIntent);

                            /* Set delay on enabled state of button. */
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    v.setEnabled(true);
                                }
                            }, DateUtils.SECOND_IN_MILLIS * 300 / 1000);
                            }
                        }
                    }).start();
                }
            });
            return buttonsContainer;
        }

        return null;
    }

    /**
     * Compares the still-encoded authority exactly and case-sensitively. An authority that also
     * carries a port or user info does not match.
     */
    private static boolean validateAuthority(Uri uri) {
        boolean proceed = false;
        if (uri.getEncodedAuthority().contentEquals(LIFELOG_WEB_URL_AUTHORITY)) {
            proceed = true;
        }
        return proceed;
    }

    /**
     * Builds action-only intents with no component set. Unknown ids return null, which
     * createActions replaces with a plain ACTION_VIEW intent.
     */
    private static Intent getLifelogCardIntent(String actionID) {
        Intent intent = null;
        if (actionID.contentEquals(SERVER_OPEN_CHALLENGES_ID)) {
            intent = new Intent(LIFELOG_OPEN_CHALLENGE_INTENT);

        } else if (actionID.contentEquals(SERVER_LINK_ACCOUNT_ID)) {
            intent = new Intent(LIFELOG_LINK_ACCOUNT_INTENT);

        } else if (actionID.contentEquals(SERVER_OPEN_SLEEP_ID)) {
            intent = new Intent(LIFELOG_OPEN_SLEEP_GRAPHVIEW_INTENT);

        } else if (actionID.contentEquals(SERVER_OPEN_STEPS_ID)) {
            intent = new Intent(LIFELOG_OPEN_STEPS_GRAPHVIEW_INTENT);

        } else if (actionID.contentEquals(SERVER_OPEN_STEPS_WITH_GOAL_HINT_ID)) {
            intent = new Intent(LIFELOG_OPEN_STEPS_GRAPHVIEW_WITH_GOAL_HINT_INTENT);
        }

        return intent;
    }

    /**
     * Creates a button that a user can press it to share a card and adds it to the parent view.
     *
     * @param parent The view containing the card which is going to be shared.
     * @param cardInfo Contains information about the card. Can be null if not
     *                 used for sharing cards.
     */
    public static void makeCardSharable(final ViewGroup parent, final CardTag cardInfo) {
        // After a click and a 300 ms delay, the button is hidden and a one-shot layout listener is
        // registered. The resulting layout pass captures the card without the button, restores the
        // button and shares the image.
        final View actionContainer = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_share_button, parent, false);

        // The share button inside the inflated container; the container is what gets hidden and
        // appended.
        final Button button = (Button) actionContainer.findViewById(R.id.card_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);

                /* Delay taking the screen shot of the card. */
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The listener must be in place before the container is set to GONE below,
                        // so it catches the layout pass that the change triggers.
                        parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(final View v, int left, int top, int right,
                                    int bottom, int oldLeft, int oldTop, int oldRight,
                                    int oldBottom) {
                                // Captured while the share container is GONE, so the button is not
                                // in the image.
                                final Bitmap bitmap = BitmapUtils.getBitmapFromView(parent);
                                actionContainer.setVisibility(View.VISIBLE);
                                // Taken from the view passed to the listener, which is the parent
                                // the listener was registered on.
                                final Context context = v.getContext();
                                // With read-storage permission granted, SharingUtils shares the
                                // bitmap directly. Otherwise the bitmap is turned into PNG bytes
                                // for ShareImageActivity. Only this second branch reports an
                                // analytics event.
                                if (RuntimePermissionsUtils.isAllPermissionsGranted(
                                        context.getApplicationContext(),
                                        "android.permission.READ_EXTERNAL_STORAGE")) {
                                    SharingUtils.shareImage(v.getContext(), bitmap);
                                    button.setEnabled(true);
                                } else {
                                    new AsyncTask<Void, Void, byte[]>() {
                                        @Override
                                        protected byte[] doInBackground(Void... v) {
                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                            // PNG is lossless, so the quality value 100 has no
                                            // effect. Compression runs on the AsyncTask's
                                            // background thread.
                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                            return stream.toByteArray();
                                        }

                                        @Override
                                        protected void onPostExecute(byte[] bytes) {
                                            // Targets ShareImageActivity explicitly. The bytes
                                            // travel as the "bitmapBytes" extra.
                                            Intent shareCardIntent = new Intent(
                                                    context.getApplicationContext(),
                                                    ShareImageActivity.class);
                                            shareCardIntent.putExtra("bitmapBytes", bytes);

                                            // Reads type,version,data from the tag, or
                                            // null,null,null when cardInfo is null.
                                            String usageData =
                                                    createUsageDataFromCardTag(cardInfo);

                                            Event event = EventFactory.createEvent(EventCategory.CARD,
                                                    EventAction.CLICK, EventLabel.CARD_ACTION,
                                                    usageData);

                                            Analytics.createBuilder(AnalyticService.ALL)
                                                    .setAccountType(AccountType.CLIENT)
                                                    .addUserEvent(event)
                                                    .reportEvents();

                                            context.startActivity(shareCardIntent);
                                            // The button comes back only after the share activity
                                            // is started.
                                            button.setEnabled(true);
                                        }
                                    }.execute();

                                }

                                // Self-removal keeps later layouts of the card from capturing and
                                // sharing again.
                                parent.removeOnLayoutChangeListener(this);
                            }
                        });

                        /* Remove share button while taking screen shot (so it won't be part of card
                            when screen shot is made). */
                        actionContainer.setVisibility(View.GONE);
                    }
                }, DateUtils.SECOND_IN_MILLIS * 300 / 1000);

            }
        });
        // The share container is appended as the parent's last child.
        parent.addView(actionContainer);
    }


    /**
     * Creates a simple horizontal divider view.
     *
     * @param inflater Layout inflater to use for layout
     * @param holder View holder to find the views
     * @return The created view
     */
    public static View createDividerView(LayoutInflater inflater,
                                         CardViewHolder holder) {
        // Inflated unattached; no background color is applied to dividers.
        return inflater
                .inflate(R.layout.card_divider_component, holder.getContentView(), false);
    }

    /**
     * A null view or empty URI is only logged. Otherwise the view is sized to the requested
     * pixels, any progress spinner is shown, and the Picasso load is posted to the main thread.
     */
    private static void getImage(ImageView myImageView, String imageUri,
                                 int maxWidth, int maxHeight, Context context) {
        if (myImageView == null || TextUtils.isEmpty(imageUri)) {
            Logger.d("Trying to get card image for empty uri");

        } else {
            // The layout params are changed in place, then requestLayout applies them. This
            // reserves the image's space before the bitmap arrives.
            myImageView.getLayoutParams().width = maxWidth;
            myImageView.getLayoutParams().height = maxHeight;
            myImageView.requestLayout();

            // Looked up in the image view's direct parent. Layouts without card_image_progress get
            // no spinner, so the null checks below are needed.
            final ProgressBar progressBar =
                    (ProgressBar) ((ViewGroup) myImageView.getParent()).findViewById(
                            R.id.card_image_progress);

            if (progressBar != null) {
                int progressColor = ContextCompat.getColor(context, R.color.card_progress_color);
                TintUtils.tintIndeterminateProgressBarWithColor(progressBar, progressColor);
                progressBar.setVisibility(View.VISIBLE);
            }

            // Posted through the main-looper handler because Picasso's into() must be called on
            // the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // resize plus centerInside scales the image to fit inside maxWidth x maxHeight
                    // and keeps its aspect ratio. Success and error both hide the spinner.
                    getPicassoInstance(context).load(imageUri).resize(maxWidth, maxHeight)
                            .centerInside().tag(CARD_IMAGE_TAG).into(
                                    myImageView,
                            new Callback() {
                                @Override
                                public void onSuccess() {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Returns a Picasso instance for the context
     *
     * @param context Context to use.
     */
    public static Picasso getPicassoInstance(Context context) {
        // Every card image load goes through this instance.
        return PicassoUtils.instanceWithLanguageSupport(context);
    }

    /**
     * Changes the inflated layout's RelativeLayout params. Without image margins, all margins on
     * the image container are cleared. With alignment "reverse", the image moves to the start edge
     * and the texts are placed after it.
     */
    private static void setupImageTextLayout(ImageTextComponent card, View imageView,
                                             LinearLayout textView) {
        // Set margins
        if (!card.hasImageMargins()) {
            RelativeLayout.LayoutParams imageParams =
                    (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // setMargins only covers left, top, right and bottom, so the end margin is cleared in
            // a separate call.
            imageParams.setMargins(0, 0, 0, 0);
            imageParams.setMarginEnd(0);
            imageView.setLayoutParams(imageParams);
        }

        // Set the alignment
        if ("reverse".equals(card.getAlignment())) {
            // Comparing against the literal means a null alignment keeps the default placement.
            RelativeLayout.LayoutParams imageParams;

            imageParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            imageParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_START);

            // Start and end margins are swapped so spacing mirrors the flip. Start 0 and end 16
            // become start 16 and end 0.
            int marginEnd = imageParams.getMarginEnd();
            imageParams.setMarginEnd(imageParams.getMarginStart());
            imageParams.setMarginStart(marginEnd);
            imageView.setLayoutParams(imageParams);

            RelativeLayout.LayoutParams textParams;

            textParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            // The text column is re-anchored to END_OF the image container instead of START_OF it.
            textParams.removeRule(RelativeLayout.START_OF);
            textParams.addRule(RelativeLayout.END_OF, R.id.card_image_container);
            textView.setLayoutParams(textParams);
        }
    }

    // Creates a TextView from a component and applies its styles
    private static TextView createStyledTextView(TextComponent component, Context context) {
        TextView textView = new TextView(context);
        textView.setText(component.getText());

        // A null style becomes body1. Unknown or differently cased names also reach the default
        // Body1 branch.
        String style = component.getStyle();
        if (style == null) {
            style = "body1";
        }

        switch (style) {
            case "body2":
                TextViewUtils.setTextAppearance(textView, R.style.TextAppearance_Cards_Body2);
                break;
            case "caption":
                TextViewUtils.setTextAppearance(textView, R.style.TextAppearance_Cards_Caption);
                break;
            case "display1":
                TextViewUtils.setTextAppearance(textView, R.style.TextAppearance_Cards_Display1);
                break;
            case "headline":
                TextViewUtils.setTextAppearance(textView, R.style.TextAppearance_Cards_Headline);
                break;
            case "title":
                TextViewUtils.setTextAppearance(textView, R.style.TextAppearance_Cards_Title);
                break;
            case "body1":
            default:
                TextViewUtils.setTextAppearance(textView, R.style.TextAppearance_Cards_Body1);
                break;
        }

        // The color overrides the text appearance only when the component supplies one.
        Integer textColor = component.getTextColor();
        if (textColor != null) {
            textView.setTextColor(textColor);
        }

        return textView;
    }

    /**
     * Each answer click does two things. It schedules the form to advance or collapse after
     * FEEDBACK_ANSWER_DELAY, and it posts the chosen option on sExecutor. Index is
     * FEEDBACK_OPTION_FIRST or FEEDBACK_OPTION_SECOND.
     */
    private static View.OnClickListener createFeedbackOptionOnClickListener(final Card card,
                                                                            final int index,
                                                                            final Context context,
                                                                            final View feedbackQuestionView,
                                                                            final View feedbackShowButton,
                                                                            final View feedbackDismissButton) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time; both the delayed UI step and the post use this value.
                final int answeredIndex = card.getFeedbackIndex();

                // With no feedbacks, no UI change is scheduled, but the post still runs and fails.
                if (card.getFeedbacks() != null) {
                    /* Delay the closure of the feedback form so the user notices that the
                    send happened.*/

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If Next or Previous moved the index during the 900 ms delay, this
                            // advance is dropped so it does not skip a question.
                            if (card.getFeedbackIndex() != answeredIndex) {
                                return;
                            }
                            // With several questions, the form moves to the next one. At the last
                            // question goToNextFeedback returns false and the form collapses back
                            // to the show icon. A single question collapses at once.
                            if (card.getFeedbacks().length > 1) { // if more than one question

                                if (!goToNextFeedback(card, feedbackQuestionView)) {
                                    collapse(feedbackQuestionView);
                                    feedbackDismissButton.setVisibility(View.INVISIBLE);
                                    feedbackShowButton.setVisibility(View.VISIBLE);
                                }
                            } else {
                                collapse(feedbackQuestionView);
                                feedbackDismissButton.setVisibility(View.INVISIBLE);
                                feedbackShowButton.setVisibility(View.VISIBLE);
                            }

                        }
                    }, FEEDBACK_ANSWER_DELAY);
                }

                // The answered question is the index captured at click time, so it does not change
                // when this task runs later on sExecutor. The UI moves the card's index forward
                // only after FEEDBACK_ANSWER_DELAY.
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        // Stays false for every path that does not reach a successful
                        // postFeedback.
                        boolean success = false;

                        CardFeedbackResponse feedback = new CardFeedbackResponse();
                        feedback.setCardIdValue(card.getServerId());

                        // An index of -1 means there is no current question, so nothing is posted
                        // and the user sees the failure toast.
                        if (card.getFeedbacks() != null
                                && answeredIndex != -1) {
                            feedback.setFeedbackIdValue(
                                    card.getFeedbacks()[answeredIndex]
                                            .getId());

                            if (card.getFeedbacks()[answeredIndex].getOptions() != null) {
                                // index selects option 0 or 1 of the answered question, so that
                                // question must have both options.
                                feedback.setOptionIdValue(
                                        card.getFeedbacks()[answeredIndex]
                                                .getOptions()[index].getId());
                                JSONArray dataArray = feedback.getFeedbackArrayObject();
                                if (dataArray != null) {
                                    DataRetriever retriever = new DataRetriever(context);
                                    // Success, and the analytics event, depend only on
                                    // postFeedback returning true.
                                    if (retriever.postFeedback(dataArray)) {
                                        Event event = EventFactory.createEvent(EventCategory.CARD,
                                                EventAction.UPLOAD, EventLabel.FEEDBACK_OPTION);

                                        Analytics.createBuilder(AnalyticService.GOOGLE)
                                                .setAccountType(AccountType.CLIENT)
                                                .addUserEvent(event)
                                                .reportEvents();

                                        success = true;
                                    }
                                }
                            }
                        }

                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        // Notify user of failed post
                        if (!success) {
                            // Runs on the main thread after the post. A missing option list, a
                            // null array or a failed post all show this same toast.
                            Toast.makeText(context,
                                    R.string.error_update_available_due_to_network_disconnected, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }.executeOnExecutor(sExecutor);
            }
        };
    }

    /**
     * Returns false with no changes when already at the last question. Otherwise it advances the
     * index, clears the selection, shows the new question's texts and reports an event. Example:
     * with 3 questions, index 1 becomes 2 and Next is hidden.
     */
    private static boolean goToNextFeedback(Card card, View feedbackQuestionView) {
        boolean hasNext;

        // Let's see if we have another feedback to try to get and if that's the case let's show it
        if (card.getFeedbackIndex() < card.getFeedbacks().length - 1) {
            TextView feedbackQuestionText
                    = (TextView) feedbackQuestionView.findViewById(R.id.card_feedback_question_text);

            RadioButton feedbackOptionYes
                    = (RadioButton) feedbackQuestionView.findViewById(R.id.card_feedback_question_radio_yes);

            RadioButton feedbackOptionNo
                    = (RadioButton) feedbackQuestionView.findViewById(R.id.card_feedback_question_radio_no);

            ImageButton feedbackPreviousButton
                    = (ImageButton) feedbackQuestionView.findViewById(R.id.card_feedback_previous_button);
            ImageButton feedbackNextButton
                    = (ImageButton) feedbackQuestionView.findViewById(R.id.card_feedback_next_button);

            RadioGroup radioGroup
                    = (RadioGroup) feedbackQuestionView.findViewById(R.id.card_feedback_question_radio_group);

            // Cleared first so the previous answer does not stay checked under the new question's
            // text.
            radioGroup.clearCheck();

            // The index is incremented before the texts are read, so they come from the new
            // question.
            card.setFeedbackIndex(card.getFeedbackIndex() + 1);
            feedbackQuestionText.setText(
                    card.getFeedbacks()[card.getFeedbackIndex()].getQuestion());
            feedbackOptionYes.setText(
                    card.getFeedbacks()[card.getFeedbackIndex()].getOptions()[FEEDBACK_OPTION_FIRST]
                            .getText());
            feedbackOptionNo.setText(
                    card.getFeedbacks()[card.getFeedbackIndex()].getOptions()[FEEDBACK_OPTION_SECOND]
                            .getText());

            // Previous is shown after moving forward. On reaching the last question, Next is hidden.
            if (card.getFeedbackIndex() >= card.getFeedbacks().length - 1) {
                feedbackNextButton.setVisibility(View.INVISIBLE);
            }
            feedbackPreviousButton.setVisibility(View.VISIBLE);

            Event event = EventFactory.createEvent(EventCategory.CARD, EventAction.CLICK,
                    EventLabel.FEEDBACK_NEXT_SELECT);

            Analytics.createBuilder(AnalyticService.GOOGLE)
                    .setAccountType(AccountType.CLIENT)
                    .addUserEvent(event)
                    .reportEvents();
            // True tells callers the form is still open on a new question.
            hasNext = true;
        } else {
            hasNext = false;
        }
        return hasNext;
    }

    /**
     * Does not check the index before decrementing it. It is reached only from the Previous
     * button, which is INVISIBLE at index 0 and so receives no clicks there.
     */
    private static void goToPreviousFeedback(Card card, View feedbackQuestionView, Context context) {
        TextView feedbackQuestionText =
                (TextView) feedbackQuestionView.findViewById(R.id.card_feedback_question_text);

        RadioButton feedbackOptionYes
                = (RadioButton) feedbackQuestionView.findViewById(R.id.card_feedback_question_radio_yes);

        RadioButton feedbackOptionNo
                = (RadioButton) feedbackQuestionView.findViewById(R.id.card_feedback_question_radio_no);

        ImageButton feedbackPreviousButton =
                (ImageButton) feedbackQuestionView.findViewById(R.id.card_feedback_previous_button);
        ImageButton feedbackNextButton =
                (ImageButton) feedbackQuestionView.findViewById(R.id.card_feedback_next_button);

        RadioGroup radioGroup =
                (RadioGroup) feedbackQuestionView.findViewById(R.id.card_feedback_question_radio_group);

        // Cleared so an answer given to the later question does not show as checked here.
        radioGroup.clearCheck();

        // Decremented before the texts are read, mirroring goToNextFeedback.
        card.setFeedbackIndex(card.getFeedbackIndex() - 1);
        feedbackQuestionText.setText(
                card.getFeedbacks()[card.getFeedbackIndex()].getQuestion());
        feedbackOptionYes.setText(
                card.getFeedbacks()[card.getFeedbackIndex()].getOptions()[FEEDBACK_OPTION_FIRST]
                        .getText());
        feedbackOptionNo.setText(
                card.getFeedbacks()[card.getFeedbackIndex()].getOptions()[FEEDBACK_OPTION_SECOND]
                        .getText());

        // Next is shown again after moving back. Back at the first question, Previous is hidden.
        if (card.getFeedbackIndex() == 0) {
            feedbackPreviousButton.setVisibility(View.INVISIBLE);
        }
        feedbackNextButton.setVisibility(View.VISIBLE);

        Event event = EventFactory.createEvent(EventCategory.CARD,
                EventAction.CLICK,
                EventLabel.FEEDBACK_PREVIOUS_SELECT);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }

    /**
     * Measures the view, starts it at 1 px high and grows it linearly to the measured height. At
     * the end it sets WRAP_CONTENT so later content changes resize it. Example: target 300 px is
     * 150 px at the halfway point.
     */
    private static void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // interpolatedTime reaches exactly 1 on the last frame, which switches to
                // WRAP_CONTENT instead of the fixed measured value.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // True tells the animation framework that the view's bounds change on each frame.
                return true;
            }
        };

        // Expansion speed
        a.setDuration(FEEDBACK_ANIMATION_DURATION);
        v.startAnimation(a);
    }

    /**
     * Shrinks from the current measured height to nothing, then sets the view GONE. Example: 300
     * px is 225 px at a quarter of the way. The last shrunken height stays in the params until
     * expand resets it.
     */
    private static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden instead of set to height 0.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height =
                            initialHeight - (int) (initialHeight * interpolatedTime);

                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed
        a.setDuration(FEEDBACK_ANIMATION_DURATION); // in ms
        v.startAnimation(a);
    }

    /**
     * Sets up correct views for the feedback view
     *
     * @param card The card to get feedback information from
     * @param holder The view holder to get correct views from.
     */
    public static void setUpFeedbackView(Card card, CardViewHolder holder) {

        // Requires card.getFeedbacks() to be non-null with at least one question, because
        // setUpFeedBackForm indexes entry 0. The form is appended to the content view, and the
        // card's feedback icon becomes the show toggle.
        final ImageButton feedbackShowButton = holder.getFeedbackIcon();

        ViewGroup viewGroup = holder.getContentView();
        final Context context = viewGroup.getContext();

        final View feedbackQuestionView = getFeedbackQuestionView(context,
                viewGroup);
        final ImageButton feedbackDismissButton =
                (ImageButton) feedbackQuestionView.findViewById(R.id.card_feedback_dismiss_button);
        // Appended after any component views already in the content view.
        viewGroup.addView(feedbackQuestionView);
        // Show Icon-button
        feedbackShowButton.setVisibility(View.VISIBLE);

        setUpFeedBackForm(card, feedbackQuestionView, context,
                feedbackShowButton, feedbackDismissButton);

        // Button for showing the feedback view
        feedbackShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show and dismiss swap which icon is visible while the form expands or collapses.
                expand(feedbackQuestionView);
                feedbackShowButton.setVisibility(View.INVISIBLE);
                feedbackDismissButton.setVisibility(View.VISIBLE);
            }
        });

        // Button for dismissing the feedback view
        feedbackDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse(feedbackQuestionView);
                feedbackDismissButton.setVisibility(View.GONE);
                feedbackShowButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sets the feedback index to 0, wires the yes and no buttons to options 0 and 1, and fills in
     * the first question. It wires Next only when there is more than one question.
     */
    private static void setUpFeedBackForm(final Card card, final View feedbackQuestionView,
                                          final Context context, final View feedbackShowButton,
                                          final View feedbackDismissButton) {
        View previousNextButtonsLayout
                = feedbackQuestionView.findViewById(R.id.card_buttons_layout);

        RadioButton feedbackOptionYes
                = (RadioButton) feedbackQuestionView.findViewById(R.id.card_feedback_question_radio_yes);

        RadioButton feedbackOptionNo
                = (RadioButton) feedbackQuestionView.findViewById(R.id.card_feedback_question_radio_no);

        TextView feedbackQuestionText
                = (TextView) feedbackQuestionView.findViewById(R.id.card_feedback_question_text);

        ImageButton feedbackPreviousButton
                = (ImageButton) feedbackQuestionView.findViewById(R.id.card_feedback_previous_button);
        ImageButton feedbackNextButton
                = (ImageButton) feedbackQuestionView.findViewById(R.id.card_feedback_next_button);

        // Always show first question first
        card.setFeedbackIndex(0);

        feedbackOptionYes.setOnClickListener(createFeedbackOptionOnClickListener(
                card, FEEDBACK_OPTION_FIRST, context, feedbackQuestionView,
                feedbackShowButton, feedbackDismissButton));

        feedbackOptionNo.setOnClickListener(createFeedbackOptionOnClickListener(
                card, FEEDBACK_OPTION_SECOND, context, feedbackQuestionView,
                feedbackShowButton, feedbackDismissButton));

        // At the first question there is nothing to go back to.
        feedbackPreviousButton.setVisibility(View.INVISIBLE);

        feedbackQuestionText.setText(card.getFeedbacks()[card.getFeedbackIndex()].getQuestion());
        feedbackOptionYes.setText(card.getFeedbacks()[card.getFeedbackIndex()].getOptions()[
                FEEDBACK_OPTION_FIRST].getText());
        feedbackOptionNo.setText(card.getFeedbacks()[card.getFeedbackIndex()].getOptions()[
                FEEDBACK_OPTION_SECOND].getText());

        // if more than one question
        if (card.getFeedbacks().length > 1) {

            // This branch only makes the row visible; for a single question its visibility is left
            // as the layout defines it.
            previousNextButtonsLayout.setVisibility(View.VISIBLE);

            feedbackNextButton.setVisibility(View.VISIBLE);

            feedbackNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // If there is no further question, the form collapses just as after a final
                    // answer.
                    if (!goToNextFeedback(card, feedbackQuestionView)) {
                        collapse(feedbackQuestionView);
                        feedbackDismissButton.setVisibility(View.INVISIBLE);
                        feedbackShowButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // Wired even for a single question, where the button stays invisible.
        feedbackPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPreviousFeedback(card, feedbackQuestionView, context);
            }
        });
    }

    /**
     * The component root keeps its layout background unless the component provides a color.
     */
    private static void setBackground(View imageView, Component component) {
        Integer backgroundColor = component.getBackgroundColor();
        if (backgroundColor != null) {
            imageView.setBackgroundColor(backgroundColor);
        }
    }
    
    /**
     * Creates string-representation of a CardTag object.
     *
     * @param cardTag object which should be used to collect information from.
     * @return string-representation of the CardTag-object.
     */
    private static String createUsageDataFromCardTag(CardTag cardTag) {
        // Each field stays null when the tag is null. String concatenation turns null into "null",
        // giving "null,null,null".
        String event_type = null;
        String event_version = null;
        String event_data = null;

        if (cardTag != null) {
            event_type = cardTag.getType();
            event_version = cardTag.getVersion();
            event_data = cardTag.getData();
        }

        // For example, type "steps", version "2" and data "x" give "steps,2,x".
        return event_type + "," + event_version + "," + event_data;
    }

    /**
     * Creates a comma-separated string used for recording card action of a card.
     * Type, version and data of the CardTag will be added to the string.
     *
     * @param cardTag object which should be used to collect information from.
     * @param actionId event_label of the card-action.
     * @return event_data-formatted string containing information from
                the cardTag and actionId labels.
     */
    private static String createUsageDataForCardAction(CardTag cardTag, String actionId) {
        // Adds the action id as a fourth field, for example "steps,2,x,open_steps".
        return createUsageDataFromCardTag(cardTag) + "," + actionId;
    }

    /**
     * A ViewHolder for cards, which are containing cards with the info given
     * from the server.
     *
     */
    public static class CardViewHolder extends AdapterViewHolder {
        /**
         * The card_content container that component views are inflated against and the feedback
         * form is added to.
         */
        private final ViewGroup mContentView;
        /**
         * Hidden or shown by the feedback form; setUpFeedbackView makes it visible.
         */
        private final ImageButton mFeedbackIcon;

        /**
         * Null until setTheme is called. In that case createActions leaves the button's text color
         * as the layout defines it.
         */
        private String mTheme;

        public CardViewHolder(View itemView) {
            super(itemView);
            mContentView = (ViewGroup) itemView.findViewById(R.id.card_content);
            mFeedbackIcon = (ImageButton) itemView.findViewById(R.id.card_feedback_icon);
        }

        public ViewGroup getContentView() {
            return mContentView;
        }

        public ImageButton getFeedbackIcon() {
            return mFeedbackIcon;
        }

        public String getTheme() {
            return mTheme;
        }

        public void setTheme(String theme) {
            mTheme = theme;
        }
    }

    /**
     * A ViewHolder for the day headers between cards: card_header_layout, whose text view is
     * card_header_text.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * The header's text view is found once in the constructor, so binding can reuse it without
         * another lookup.
         */
        private final TextView mContentView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mContentView = (TextView) itemView.findViewById(R.id.card_header_text);
        }

        public TextView getContentView() {
            return mContentView;
        }
    }
}

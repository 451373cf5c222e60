/*
 * Lets a signed-in user link one more account. onCreate reads the stored user's connections and
 * finishes early when no further link is allowed. The OK button animates the layout into a
 * progress state and starts GoogleProxyActivity for a result. onActivityResult passes the returned
 * authenticator, token and account id to an AsyncTask on a shared single-thread executor. That
 * task calls the server, stores the connection on success and finishes with a result code, or
 * first shows a dialog on a 409 answer.
 */
package com.velnenor.lifelog.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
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
import com.velnenor.lifelog.activityengine.authentication.Authentication;
import com.velnenor.lifelog.activityengine.model.AccountType;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.Connections;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.service.ServerAuth;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LinkAccountActivity extends AppCompatActivity {

    /**
     * Animation lengths in milliseconds: LONG for the icon slides, MEDIUM for fading in the
     * progress bar and SHORT for fading out the text and buttons.
     */
    private static final long DURATION_LONG = 400;

    private static final long DURATION_SHORT = 250;

    private static final long DURATION_MEDIUM = 350;


    private ProgressBar mProgressBar;

    private Button mOkButton;

    private Button mCancelButton;

    /**
     * The executor is static, so every instance of this activity shares one worker thread and link
     * requests run one after another.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        User user = UserSharedPreferencesHelper.getUser(this, true);
        Connections[] connections = user.getConnections();

        // The number of stored connections decides whether linking may go on. With none, or with
        // one whose provider translates to SNEI, the screen proceeds. With one other account or
        // with two accounts, a toast is shown and the activity finishes. More than two falls to
        // default and proceeds.
        switch (connections.length) {
            case 1:
                Connections connection = connections[0];
                AccountType accountType = Authenticator.translate(connection.getProvider());
                // An SNEI provider skips this block and falls through into case 0, so the link
                // screen is shown.
                if (accountType != AccountType.SNEI) {
                    //If the user is linked to a different account than snei finish this activity.
                    Toast.makeText(this, R.string.account_already_linked_txt, Toast.LENGTH_SHORT)
                            .show();
                    finish();
                    break;
                }
                //else proceed to link-account screen.
            case 0:
                break;
            case 2:
                //The user is linked to two accounts finish this activity.
                Toast.makeText(this, R.string.account_already_linked_txt, Toast.LENGTH_SHORT)
                        .show();
                finish();
                break;
            default:
                break;
        }

        // finish() only asks for the activity to close, so onCreate goes on to set up the layout
        // and listeners even after an early finish above.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_account);

        mOkButton = (Button)findViewById(R.id.link_btn_ok);
        mCancelButton = (Button)findViewById(R.id.link_btn_cancel);
        final TextView title = (TextView)findViewById(R.id.link_title);
        mProgressBar = (ProgressBar)findViewById(R.id.link_progress_bar);
        final View btnBar = findViewById(R.id.link_btn_bar);
        final View btnBarDivider = findViewById(R.id.link_divider);
        final View text = findViewById(R.id.link_text);
        final View info = findViewById(R.id.link_info);
        final View lifelogIcon = findViewById(R.id.link_ic_lifelog);
        final View googleIcon = findViewById(R.id.link_ic_google);

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                title.setText(
                        getResources().getString(R.string.lifelog_link_google_account_title_progress));

                mProgressBar.setVisibility(View.VISIBLE);
                show(mProgressBar, DURATION_MEDIUM);
                hide(text, DURATION_SHORT);
                hide(info, DURATION_SHORT);
                hide(btnBar, DURATION_SHORT);
                hide(btnBarDivider, DURATION_SHORT);

                // The two icons slide toward each other. With an icon width of 96 px and a margin
                // of 24 px, the lifelog icon moves right by 72 px and the Google icon moves left
                // by 72 px.
                int translateValue = getResources().
                        getDimensionPixelOffset(R.dimen.default_margin_large);
                // Translation is reset to 0 first, so each click starts the slide from the resting
                // position.
                lifelogIcon.setTranslationX(0);
                lifelogIcon.animate().translationX(lifelogIcon.getWidth() -
                        translateValue).setDuration(DURATION_LONG)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // OK is disabled while the slide runs so it cannot be pressed
                                // again mid-animation; both end and cancel turn it back on.
                                mOkButton.setEnabled(false);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                mOkButton.setEnabled(true);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mOkButton.setEnabled(true);
                                lifelogIcon.setVisibility(View.INVISIBLE);
                                // Once hidden, the icon is reset through clear(), which also
                                // removes this listener from its animator.
                                clear(lifelogIcon);
                            }
                        }).start();
                googleIcon.setTranslationX(0);
                googleIcon.animate().translationX(-googleIcon.getWidth() +
                        translateValue).setDuration(DURATION_LONG).start();

                Event event = EventFactory.createEvent(EventCategory.INTERACTABLE,
                        EventAction.CLICK,
                        EventLabel.LINK_ACCOUNT_BUTTON);
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(com.velnenor.lifelog.activityengine.analytics.google.AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();

                // GoogleProxyActivity is started with its UI on and no login attempt. Its answer
                // comes back in onActivityResult with request code 0, which that method does not
                // check.
                Intent startGoogleProxy = new Intent();
                startGoogleProxy.putExtra("start_ui_extra", true);
                startGoogleProxy.putExtra("attempt_login", false);
                startGoogleProxy.setClass(getApplicationContext(), GoogleProxyActivity.class);
                startActivityForResult(startGoogleProxy,0);
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                // An empty result Intent goes back with RESULT_CANCELED, so the caller sees the
                // same code as when the proxy is cancelled.
                setResult(Activity.RESULT_CANCELED,result);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK links only when all three extras are present and non-empty. Otherwise nothing
        // is done and no result is set here. A cancel from the proxy is passed on to this
        // activity's caller along with the proxy's data.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Authenticator authenticator = (Authenticator)
                    data.getSerializableExtra("authenticator_extra");
            String authToken = data.getStringExtra("token_extra");
            String accountId = data.getStringExtra("accountid_extra");
            if (authenticator != null &&
                    !TextUtils.isEmpty(authToken) &&
                    !TextUtils.isEmpty(accountId)) {
                addUserConnection(authenticator, authToken, accountId);
            }
        } else if (resultCode == Activity.RESULT_CANCELED){
            setResult(Activity.RESULT_CANCELED,data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the listeners drops the anonymous classes that reference this activity and its
        // views.
        if (mOkButton != null) {
            mOkButton.setOnClickListener(null);
        }

        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(null);
        }
    }

    /**
     * Makes a view visible.
     *
     * @param viewToShow view to be shown
     * @param duration desired animation length
     */
    private static void show(View viewToShow, long duration) {
        // Alpha starts at 0, so the fade always runs in full from invisible to visible whatever
        // the view's current alpha.
        viewToShow.setAlpha(0);
        viewToShow.animate()
                .alpha(1f)
                .setDuration(duration)
                .start();
    }

    /**
     * Hides a view.
     *
     * @param viewToHide view to hide
     * @param duration desired animation length
     */
    private static void hide(View viewToHide, long duration) {
        // Only alpha goes to 0; the view's visibility is left as it is, so the view keeps its
        // place in the layout.
        viewToHide.setAlpha(1);
        viewToHide.animate()
                .alpha(0f)
                .setDuration(duration)
                .start();
    }

    /**
     * Clears a view.
     *
     * @param viewToClear view to clear values from
     */
    private static void clear(View viewToClear) {
        viewToClear.setAlpha(1);
        viewToClear.setScaleY(1);
        viewToClear.setScaleX(1);
        viewToClear.setTranslationY(0);
        viewToClear.setTranslationX(0);
        viewToClear.setRotation(0);
        viewToClear.setRotationY(0);
        viewToClear.setRotationX(0);
        // Pivots return to the view's centre, e.g. 48 and 48 for a 96 by 96 view.
        viewToClear.setPivotY(viewToClear.getMeasuredHeight()/2f);
        viewToClear.setPivotX(viewToClear.getMeasuredWidth()/2f);
        // Clearing the interpolator and listener keeps the end listener set in onClick from
        // running on later animations of this view.
        viewToClear.animate().setInterpolator(null);
        viewToClear.animate().setListener(null);
    }

    public void addUserConnection(Authenticator authenticator, String authToken, String accountId) {
        new AddUserConnection(authenticator,authToken, accountId, getApplicationContext())
                .executeOnExecutor(sExecutor);
    }

    /**
     * A non-static inner class, because onPostExecute calls setResult, finish, isDestroyed and
     * isFinishing on the enclosing activity.
     */
    private class AddUserConnection extends AsyncTask<Void, Void, ServerError> {
        private final Authenticator mAuthenticator;
        private final String mToken;
        private final String mAccountId;
        private final Context mContext;

        private AddUserConnection(Authenticator authenticator, String authToken, String accountId, Context context){
            mAuthenticator = authenticator;
            mToken = authToken;
            mAccountId = accountId;
            mContext = context;
        }

        @Override
        protected ServerError doInBackground(Void... params) {

            // A null return means no valid authentication was found and the login service was
            // started instead. onPostExecute then finishes with RESULT_CANCELED and reports no
            // analytics.
            ServerError errorDetail = null;
            Authentication auth = LoginUtils.getValidAuthentication(mContext);
            if (auth != null) {
                // The same ServerError object is passed to addServerConnection and then returned,
                // so onPostExecute reads its code after the server call.
                errorDetail = new ServerError();
                ServerAuth serverLogin = new ServerAuth(mContext);
                serverLogin.addServerConnection(auth.getAccessToken(), mAuthenticator, mToken, errorDetail);
            } else {
                LoginUtils.startLoginService(mContext);
            }
            return errorDetail;

        }

        @Override
        protected void onPostExecute(ServerError errorDetail) {
            // The result defaults to RESULT_CANCELED; only error code 0 turns it into RESULT_OK.
            int code = RESULT_CANCELED;
            boolean doReturnResult = true;
            if(errorDetail != null) {
                // The error code, e.g. "0" or "409", is sent as the analytics event label, so each
                // outcome is reported.
                int errorCode = errorDetail.getCode();
                //Report linking to analytics
                Event event = EventFactory.createEvent(EventCategory.ACCOUNT,
                        EventAction.LINK,
                        String.valueOf(errorCode));
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(com.velnenor.lifelog.activityengine.analytics.google.AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();

                // Code 0 marks success: the new provider and account id connection is saved in the
                // user's stored preferences before the activity finishes.
                if (errorCode == 0) {
                    Connections connection = new Connections(mAuthenticator.getProvider(),mAccountId);
                    UserSharedPreferencesHelper.addConnection(getApplicationContext(),connection);
                    code = RESULT_OK;
                } else if(errorCode == 409 && !isDestroyed() && !isFinishing()){
                    doReturnResult = false;
                    AlertDialog.Builder dialog = new AlertDialog.Builder(LinkAccountActivity.this);
                    dialog.setTitle(R.string.lifelog_setup_general_error_title)
                            .setMessage(R.string.settings_profile_link_google_account_error)
                            .setNeutralButton(android.R.string.ok, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            });
                    dialog.show();
                }
            }
            // Reached for success, for a null error and for every path except the shown 409
            // dialog, so the activity always ends here unless the dialog is left to end it.
            if (doReturnResult) {
                setResult(code);
                finish();
            }

        }

    }

}

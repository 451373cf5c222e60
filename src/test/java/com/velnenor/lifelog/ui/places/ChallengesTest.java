/*
 * Runs the challenge screens against a LifelogServer started for each test. setUp signs in through
 * a shadow Google account, creates a profile on the server, saves its server id and keeps a bearer
 * header. The test then PUTs challenges and medals for that user, opens ChallengesTabActivity, and
 * accepts the available challenge from its details screen. It checks that the server and the tabs
 * both show the challenge in progress. Server state is read back with GET requests; UI changes are
 * awaited by laying out the pager and polling for text.
 */
package com.velnenor.lifelog.ui.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.login.LoginTestSupport;
import com.velnenor.lifelog.login.LoginUtils;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.model.ServerTokenData;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.UserResponse;
import com.velnenor.lifelog.service.ServerUserProfile;
import com.velnenor.lifelog.ui.challenges.ChallengeDetailsActivity;
import com.velnenor.lifelog.ui.challenges.ChallengesTabActivity;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.LifelogServer;

/**
 * The challenges the server holds are listed by tab, and accepting one moves it to ongoing,
 * where it opens with its progress, time left and restart and cancel menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengesTest {

    private Application mApp;
    private LifelogServer mServer;
    /**
     * The Authorization value sent with every test request to the server.
     */
    private String mAuth;
    /**
     * The server id that every request path is built from.
     */
    private String mUserId;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = LoginTestSupport.startServer(mApp);
        // Set before the tabs screen is built.
        SharedPreferencesHelper.setChallengesIntroductionDismissed(mApp, true);
        // The account is added before the ID token is requested.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("cy@example.com", "com.google"));
        // The test ID token is exchanged for server token data; its access token both creates the
        // profile and forms the bearer header.
        ServerTokenData token = LoginUtils.getServerTokenData(LoginTestSupport.googleIdToken(mApp),
                Authenticator.GOOGLE.getProvider(), mApp);
        User.UserRequest request = new Gson().fromJson(
                "{\"username\":\"cy\",\"gender\":\"female\"}", User.UserRequest.class);
        UserResponse profile = new ServerUserProfile(mApp).setProfileUserData(
                token.getAccessToken(), request, new ServerError());
        // The profile is saved locally, and its server id goes to AuthenticationStore so the app's
        // own calls use the same user.
        User.fromUserResponse(profile, mApp);
        mUserId = profile.getServerId();
        AuthenticationStore.saveUserId(mApp, mUserId);
        mAuth = "bearer " + token.getAccessToken();
    }

    @After
    public void tearDown() {
        // Stopping the server after each test lets the next setUp start a new one.
        LoginTestSupport.stopServer(mServer);
    }

    /**
     * Builds one challenge as JSON. The same parts object serves the list item and the detail
     * view; the detail view adds a description and the start action. The action posts the given
     * operation to this user's challenge on the server named by the lifelog.server property, so
     * pressing Start changes the state on the server. The title is inserted into the JSON as is,
     * in two places.
     */
    private String challenge(String id, String state, String title, String operation) {
        String text = "{\"type\":\"text\",\"style\":\"title\",\"text\":\"" + title + "\"}";
        String action = "{\"type\":\"button\",\"id\":\"start\",\"text\":\"Start\",\"perform\":{"
                + "\"open_url\":\"" + System.getProperty("lifelog.server") + "users/" + mUserId
                + "/challenges/" + id + "\",\"method\":\"POST\",\"body\":{\"action\":\"op\","
                + "\"operation\":\"" + operation + "\"}}}";
        String parts = "\"title\":" + text + ",\"criteria\":{\"text\":\"5000 steps a day\"},"
                + "\"reward\":{\"text\":\"50 points\"},\"progress\":{\"current\":0,"
                + "\"target\":5000},\"subtitle\":{\"epoch\":1700000000,\"type\":\"date\"}";
        return "{\"id\":\"" + id + "\",\"defId\":\"def-" + id + "\",\"state\":\"" + state
                + "\",\"title\":\"" + title + "\",\"requirements\":{\"type\":\"steps\","
                + "\"steps\":5000,\"duration\":\"P1D\"},\"theme\":{\"background\":\"#3366CC\"},"
                + "\"listItem\":{" + parts + "},\"detailView\":{" + parts
                + ",\"description\":{\"text\":\"Walk more\"},\"startAction\":" + action
                + "},\"onClickAction\":" + action + "}";
    }

    @Test
    public void listsByTabAndAcceptMovesToOngoing() throws Exception {
        // One challenge is available and one is done; the done one's definition id matches the
        // medal's defId below.
        LoginTestSupport.request("PUT", "users/" + mUserId + "/challenges", mAuth, "["
                + challenge("walk00001", "available", "Walk 5000 steps", "accept") + ","
                + challenge("run000001", "done", "Run 5 km", "claim") + "]",
                "application/json");
        // The medal's count of 3 is the text the completed tab is polled for.
        LoginTestSupport.request("PUT", "users/" + mUserId + "/medals", mAuth, "[{\"defId\":"
                + "\"def-run000001\",\"title\":\"Runner\",\"medalType\":\"gold\","
                + "\"medalAt\":0,\"nextMedalAt\":5,\"count\":3,\"color\":\"#FFCC00\","
                + "\"secondaryColor\":\"#996600\",\"available\":true}]", "application/json");

        ActivityController<ChallengesTabActivity> controller =
                Robolectric.buildActivity(ChallengesTabActivity.class).setup();
        ChallengesTabActivity tabs = controller.get();
        ViewPager pager = tabs.findViewById(R.id.challenges_view_pager);
        // The pager is laid out on every poll, because its pages only create their rows during
        // layout.
        LoginTestSupport.waitFor(() -> {
            PlacesTestSupport.layout(pager);
            return PlacesTestSupport.viewWithText(pager, "Walk 5000 steps") != null;
        });
        // The done challenge is not on the engage tab.
        assertNull(PlacesTestSupport.viewWithText(pager, "Run 5 km"));
        View engage = PlacesTestSupport.viewWithText(pager, "Walk 5000 steps");
        // The title view's id shows which row layout is used: here the available one, and after
        // accepting the ongoing one.
        assertEquals(R.id.challenge_available_title, engage.getId());
        // This build (internal) shows the completed tab as the medals grid: the medal's count.
        pager.setCurrentItem(1, false);
        LoginTestSupport.waitFor(() -> {
            PlacesTestSupport.layout(pager);
            return PlacesTestSupport.viewWithText(pager, "3") != null;
        });
        // Back on the first tab, one more layout keeps the engage row attached for the click.
        pager.setCurrentItem(0, false);
        PlacesTestSupport.layout(pager);

        // The click must go to the whole row, which is the view whose parent is the RecyclerView.
        View row = engage;
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        assertTrue(row.performClick());
        ShadowLooper.idleMainLooper();
        // The details screen was started for a result, so the test builds it itself from that
        // intent.
        Intent details = shadowOf(tabs).getNextStartedActivityForResult().intent;
        ChallengeDetailsActivity detailsActivity = Robolectric.buildActivity(
                ChallengeDetailsActivity.class, details).setup().get();
        View start = PlacesTestSupport.viewWithText(detailsActivity.getWindow().getDecorView(),
                "Start");
        assertNotNull(start);
        start.performClick();
        // Start finishes the details screen; its result code is handed back to the tabs with no
        // data.
        assertTrue(detailsActivity.isFinishing());
        shadowOf(tabs).receiveResult(details, shadowOf(detailsActivity).getResultCode(), null);

        // The test waits first until the server reports the challenge in progress, and then until
        // the tabs show it with the ongoing title id.
        LoginTestSupport.waitFor(() -> LoginTestSupport.request("GET",
                "users/" + mUserId + "/challenges", mAuth, null, null).contains("inprogress"));
        LoginTestSupport.waitFor(() -> {
            PlacesTestSupport.layout(pager);
            View item = PlacesTestSupport.viewWithText(pager, "Walk 5000 steps");
            return item != null && item.getId() == R.id.challenge_ongoing_title;
        });
        // No challenge is left available on the server, and the last request returned status 200.
        assertFalse(LoginTestSupport.request("GET", "users/" + mUserId + "/challenges", mAuth,
                null, null).contains("available"));
        assertEquals(200, LoginTestSupport.sStatus);

        row = PlacesTestSupport.viewWithText(pager, "Walk 5000 steps");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        assertTrue(row.performClick());
        ShadowLooper.idleMainLooper();
        ChallengeDetailsActivity ongoing = Robolectric.buildActivity(ChallengeDetailsActivity.class,
                shadowOf(tabs).getNextStartedActivityForResult().intent).setup().get();
        // One second of looper time lets the details screen bind its progress before the texts are
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(PlacesTestSupport.viewWithText(ongoing.getWindow().getDecorView(),
                "0 of 5000 steps"));
        TextView timeLeft = ongoing.findViewById(R.id.challenge_details_content_time_left);
        // The progress reads 0 of 5000 steps, taken from the JSON, and the time left ends in
        // minutes.
        assertTrue(timeLeft.getText().toString().endsWith(" min left"));
        // The toolbar menu holds Restart first and Cancel second.
        Menu menu = ((Toolbar) ongoing.findViewById(R.id.challenge_details_header_toolbar))
                .getMenu();
        assertEquals("Restart", menu.getItem(0).getTitle().toString());
        assertEquals("Cancel", menu.getItem(1).getTitle().toString());
    }
}

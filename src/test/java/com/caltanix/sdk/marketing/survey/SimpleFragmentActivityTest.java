/*
 * Checks the survey flow of SimpleFragmentActivity. The game opens a survey by collector name, the
 * activity loads the survey page into its WebView, and the outcome returns to the game as an
 * OnReceiveMarketingMessage on the survey channel. The label of that message holds a JSON result.
 * setUp installs the SDK and logs a user in. The helpers act for the player: endPage fetches the
 * loaded page and takes the action URL of its post form, and answer reports that URL to the
 * WebView client as a page start.
 */
package com.caltanix.sdk.marketing.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.ResourceUtils;
import com.melsalia.puzzlehero.UnityHost;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class SimpleFragmentActivityTest {

    private BackendStandIn backend;
    private UnityHost unity;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn(BackendStandIn.PORT);
        unity = new UnityHost();
        unity.install("sandbox");
        CGSdkWrapper.logUserLogin("fp-survey");
        // Clears whatever install and login sent to the game, so outcome reads only survey
        // results.
        unity.messages.clear();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The game opens a survey; Android starts its activity. */
    private ActivityController<SimpleFragmentActivity> open(String collector) throws Exception {
        // The activity is not launched directly. startActivity asks the game activity to start it,
        // Robolectric records the intent, and that intent is then used to build and set up the
        // survey activity.
        SimpleFragmentActivity.startActivity(unity.controller.get(), collector, new JSONObject().put("level", "3"));
        Intent started = shadowOf(unity.controller.get()).getNextStartedActivity();
        return Robolectric.buildActivity(SimpleFragmentActivity.class, started).setup();
    }

    private static WebView page(SimpleFragmentActivity survey) {
        return survey.findViewById(ResourceUtils.getId(survey, "sm_feedback_webview"));
    }

    /** The survey page's end page: where its "Done" form posts the answers. */
    private static String endPage(SimpleFragmentActivity survey) throws Exception {
        String html;
        // Reads the page from the URL the WebView last loaded, which means straight from the
        // backend, so the backend must still be running here.
        try (InputStream in = new URL(shadowOf(page(survey)).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The pattern takes the action of the first post form written with exactly this attribute
        // order. The html is passed as the assertion message, so a mismatch shows the page.
        Matcher done = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
        assertTrue(html, done.find());
        return done.group(1);
    }

    /** The player answers: the page goes to its end page. */
    private static void answer(SimpleFragmentActivity survey, String endPage) {
        // Calling the client's onPageStarted with the end-page URL mimics the navigation that
        // follows submitting the form. The favicon argument is null.
        shadowOf(page(survey)).getWebViewClient().onPageStarted(page(survey), endPage, null);
    }

    private JSONObject outcome() throws Exception {
        // Clearing after each read makes the next outcome call wait for a new message instead of
        // seeing this one again.
        JSONObject message = unity.await("OnReceiveMarketingMessage");
        unity.messages.clear();
        assertEquals("survey", message.getString("channel"));
        return new JSONObject(message.getString("label"));
    }

    @Test
    public void anAnsweredSurveyReachesTheGameAsCompleted() throws Exception {
        ActivityController<SimpleFragmentActivity> survey = open("pz-weekly");
        // The collector name becomes the path and the level from the extra JSON becomes a query
        // parameter, so "pz-weekly" with level 3 loads /r/pz-weekly?level=3.
        assertTrue(shadowOf(page(survey.get())).getLastLoadedUrl().endsWith("/r/pz-weekly?level=3"));
        answer(survey.get(), endPage(survey.get()));
        JSONObject result = outcome();
        assertEquals("completed", result.getString("status"));
        // A completed survey also finishes the activity.
        assertTrue(survey.get().isFinishing());
    }

    @Test
    public void aSurveyNotCompletedReachesTheGameWithItsError() throws Exception {
        // A back press and a destroyed activity both end an unanswered survey, and each reports
        // code 1.
        open("pz-weekly").get().onBackPressed();
        assertEquals(1, outcome().getInt("code"));

        open("pz-weekly").pause().stop().destroy();
        assertEquals(1, outcome().getInt("code"));

        // The closed-spring collector, even when answered, reports code 4 instead of completed.
        SimpleFragmentActivity closed = open("closed-spring").get();
        answer(closed, endPage(closed));
        assertEquals(4, outcome().getInt("code"));

        SimpleFragmentActivity survey = open("pz-weekly").get();
        String end = endPage(survey);
        // The end page is read before the backend stops, so only the step after answering meets a
        // dead server, which reports code 2.
        backend.stop();
        answer(survey, end);
        assertEquals(2, outcome().getInt("code"));
    }
}

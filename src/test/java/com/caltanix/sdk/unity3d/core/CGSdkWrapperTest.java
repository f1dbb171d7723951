/*
 * Checks the CGSdkWrapper entry points the game calls: install and its backup endpoint, user
 * events, trace data, crash reports, device level, language and game-server sessions. Each test
 * starts BackendStandIn with the probe config, which brings CGProbe in. Module calls are therefore
 * read from CGProbe.calls and CGProbe.config, while BI and RUM events sent over the network are
 * read from the backend's lists. Network results arrive later, so tests poll with
 * UnityHost.idleUntil or wait for a Unity message. tearDown stops whichever backend the field
 * holds.
 */
package com.caltanix.sdk.unity3d.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.account.AccountRecorder;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.probe.CGProbe;
import com.caltanix.sdk.utils.ContextUtils;
import com.melsalia.puzzlehero.UnityHost;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class CGSdkWrapperTest {

    private BackendStandIn backend;
    private UnityHost unity;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn(BackendStandIn.PORT, "backend/probe-config.json");
        unity = new UnityHost();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Event names are collected as a set, so BI events compare without regard to the order in
     * which they were sent.
     */
    private Set<String> biEventNames() {
        Set<String> names = new HashSet<>();
        for (JSONObject event : backend.biEvents) {
            names.add(event.optString("event"));
        }
        return names;
    }

    @Test
    public void installInitialisesTheModulesOfTheChosenEnvironment() throws Exception {
        unity.install("sandbox");
        assertTrue(CGSdkWrapper.isSdkInstalled());
        assertEquals("sandbox", CGProbe.config.getString("env"));
        boolean skipped = false;
        // Any CGSdk log entry starting with this text counts. The loop ORs over all entries, so
        // the entry's position does not matter.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CGSdk")) {
            skipped |= item.msg.startsWith("module chat skipped");
        }
        assertTrue(skipped);

        // The environment name is lowercased before it reaches the module config: "PRODUCTION"
        // yields "production".
        unity.install("PRODUCTION");
        assertEquals("production", CGProbe.config.getString("env"));
    }

    @Test
    public void installTriesTheBackupEndpointThenReportsTheError() throws Exception {
        // The main backend is stopped first, so install can succeed only through the backup
        // endpoint set below.
        backend.stop();
        // Port 0 gives the backup a free port of its own.
        BackendStandIn backup = new BackendStandIn(0, "backend/probe-config.json");
        CGSdkWrapper.setConfigEndPointBackUp(backup.getBaseUrl() + "/sandbox/config");
        unity.install("sandbox");
        assertTrue(CGSdkWrapper.isSdkInstalled());

        backup.stop();
        // With both endpoints down, install fails. The game gets OnSdkInstallError with code 1002,
        // and the SDK reports itself as not installed even though the earlier install succeeded.
        CGSdkWrapper.install("sandbox");
        JSONObject error = new JSONObject(unity.await("OnSdkInstallError").getString("error"));
        assertEquals(1002, error.getInt("code"));
        assertFalse(CGSdkWrapper.isSdkInstalled());

        AccountRecorder account = new AccountRecorder();
        CGAccount.getInstance().setDelegate(account);
        // A login attempt after the failed install reaches the account delegate as loginError with
        // the code of SdkNotInstall. The null account type plays no part in that result.
        CGAccount.getInstance().login((CGAccountType) null);
        assertEquals(String.valueOf(CGError.SdkNotInstall.getErrCode()), account.await("loginError"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anEmptyBackupEndpointIsRefused() {
        // An empty endpoint is rejected at once with IllegalArgumentException.
        CGSdkWrapper.setConfigEndPointBackUp("");
    }

    @Test
    public void userEventsReachEachModuleAndBi() throws Exception {
        unity.install("sandbox");
        CGSdkWrapper.logNewUser("fp-1");
        CGSdkWrapper.logUserLogin("fp-1");
        CGSdkWrapper.logUserInfoUpdate("fp-1", "Ann", "ann@example.com", "s-1", "{}", true);
        CGSdkWrapper.logUserLogout();
        // The probe sees the four events in call order, and the info update carries the uid and
        // the name "Ann".
        assertEquals(Arrays.asList("newUser:fp-1", "login:fp-1", "infoUpdate:fp-1:Ann", "logout"), CGProbe.calls);
        // Logout clears the uid of the current user.
        assertNull(ContextUtils.getCurrentUser().getUid());

        // BI events go over the network, so the test waits until all four have arrived.
        UnityHost.idleUntil(() -> backend.biEvents.size() == 4);
        assertEquals(new HashSet<>(Arrays.asList("new_user", "login", "user_info_update", "logout")), biEventNames());
        for (JSONObject event : backend.biEvents) {
            assertEquals("probe.sandbox", event.getString("app_id"));
            // An event carrying user_id "never_login" must hold the fpid in its properties
            // instead; every other event must carry fp-1 as its user_id.
            assertEquals("fp-1", event.getString("user_id").equals("never_login") ? event.getJSONObject("properties").getString("fpid") : event.getString("user_id"));
        }
    }

    @Test
    public void traceDataCarriesTheDimensionOnlyWhenItIsJson() throws Exception {
        unity.install("sandbox");
        // Only the first data string is valid JSON. The empty one and the plain-text one reach
        // modules as null data, as the expected calls show.
        CGSdkWrapper.traceData("stage_clear", "{\"stage\":3}", 5);
        CGSdkWrapper.traceData("stage_fail", "", 1);
        CGSdkWrapper.traceData("stage_skip", "stage 3", 2);
        assertEquals(Arrays.asList("trace:stage_clear:{\"stage\":3}:5", "trace:stage_fail:null:1", "trace:stage_skip:null:2"), CGProbe.calls);

        UnityHost.idleUntil(() -> backend.rumEvents.size() == 3);
        for (JSONObject rum : backend.rumEvents) {
            JSONObject event = rum.getJSONObject("event");
            JSONObject dimension = event.getJSONObject("properties").optJSONObject("dimension");
            // Only stage_clear carries a dimension object, with stage 3. The other two must have
            // none, which maps to -1 on both sides of the comparison.
            assertEquals(event.getString("name").equals("stage_clear") ? 3 : -1, dimension == null ? -1 : dimension.getInt("stage"));
        }
    }

    @Test
    public void exceptionAndCauseReachCrashlytics() {
        // Needs no install. The report is logged under the FirebaseCrashlytics tag at error level,
        // with the second text as the throwable's cause.
        CGSdkWrapper.reportExceptionToCrashlytics("save failed", "disk full");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("save failed", item.throwable.getMessage());
        assertEquals("disk full", item.throwable.getCause().getMessage());
    }

    @Test
    public void deviceLevelIsRatedFromTheDeviceFields() throws Exception {
        unity.install("sandbox");
        // With a game name, systemMemorySize 8192 and processorCount 8, the answer is level 3, and
        // the game name comes back as game_name.
        CGSdkWrapper.quaryDeviceLevel("{\"gameName\":\"PuzzleHero\",\"systemMemorySize\":8192,\"processorCount\":8}");
        JSONObject result = new JSONObject(unity.await("OnQueryDeviceLevelSuccess").getString("query_result"));
        assertEquals(3, result.getInt("level"));
        assertEquals("PuzzleHero", result.getString("game_name"));

        // Leaving out processorCount makes the query fail, and OnQueryDeviceLevelFail is sent.
        CGSdkWrapper.quaryDeviceLevel("{\"gameName\":\"PuzzleHero\",\"systemMemorySize\":8192}");
        unity.await("OnQueryDeviceLevelFail");
    }

    @Test
    public void gameLanguageIsPickedByOrdinal() {
        // The wrapper takes the enum ordinal as an int, and Japanese yields the code "ja".
        CGSdkWrapper.setGameLanguage(CGSdk.CGLanguage.Japanese.ordinal());
        assertEquals("ja", CGSdk.getGameLanguageCode());
    }

    @Test
    public void gameServerStartAndEndReachTheModules() throws Exception {
        unity.install("sandbox");
        CGSdkWrapper.startGameServer();
        CGSdkWrapper.endGameServer();
        // Each call reaches the modules as one session event, in call order.
        assertEquals(Arrays.asList("sessionStart", "sessionEnd"), CGProbe.calls);
    }
}

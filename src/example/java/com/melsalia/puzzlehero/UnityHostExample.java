/*
 * Drives the host app under Robolectric the way the Unity side would. run() starts the backend,
 * the androidx startup provider and MainActivity, installs the SDK, and then walks each feature
 * step in a fixed order. Every delegate a step registers prints what it receives and appends it to
 * the one shared messages list. Each step then waits until that list has grown by the number of
 * callbacks it expects. The waits pump the main looper so that work posted there can progress, and
 * the backend is stopped in a finally block whatever happens.
 */
package com.melsalia.puzzlehero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.android.vending.licensing.LicensingService;

import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGSession;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.views.WindowManager;
import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.admob.CGAdmobHelper;
import com.caltanix.sdk.caffeine.fcm.CGFcmMessagingService;
import com.caltanix.sdk.firebase.dynamiclink.CGDynamiclinkHelper;
import com.caltanix.sdk.internal.file.FileUploadRequest;
import com.caltanix.sdk.marketing.survey.SimpleFragmentActivity;
import com.caltanix.sdk.support.CGSupport;
import com.caltanix.sdk.support.robot.CGRobotHelper;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.unity3d.payment.CGAmazonIapWrapper;
import com.caltanix.sdk.unity3d.payment.CGGoogleiabWrapper;
import com.caltanix.sdk.unity3d.payment.CGHuaweiiapWrapper;
import com.caltanix.sdk.unity3d.payment.CGMycardiabWrapper;
import com.unity3d.plugin.downloader.UnityDownloaderService;
import com.unity3d.plugin.downloader.UnityObbManager;
import com.unity3d.plugin.downloader.service.DownloaderService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import backend.BackendStandIn;

/**
 * The start: plays Unity's part on the Android host (Robolectric). It starts the backend
 * stand-in, starts MainActivity as Android does, sets the Unity callback, installs the SDK in the
 * sandbox environment and prints every message Unity would get; then it uses payment in each
 * store, ads, push and links, accounts, support, a survey and an upload, and the expansion files.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Shared by every delegate in the class. CopyOnWriteArrayList lets a delegate append from any
     * thread while the test thread reads size() and get() without locking. The list only grows, so
     * each wait is measured from a size read just before the call.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * Waits for an absolute size, so callers pass messages.size() plus the number of callbacks
     * they expect. If the count is never reached, it returns quietly after the time limit and the
     * run goes on instead of failing.
     */
    private void waitForMessages(int count) throws InterruptedException {
        waitUntil(() -> messages.size() >= count);
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the cap. The condition is tested before each round, so a
        // condition that already holds returns without idling the looper at all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // Runs the tasks queued on the main looper, so work posted to the main thread makes
            // progress while the test thread is waiting.
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep between looper rounds gives work on background threads time to finish and
            // post its results.
            Thread.sleep(50);
        }
    }

    /**
     * Google Play payment as Unity uses it. The Play Store stand-in ends every purchase flow
     * unpaid (the player cancels), so the purchase ends in an error; the store takes no payment
     * outside the tests.
     */
    private void payment() throws Exception {
        // Registered before any other payment call so that the replies to startHelper and buy land
        // in the shared list.
        CGGoogleiabWrapper.setDelegate(message -> {
            System.out.println("Unity (payment) <- " + message);
            messages.add(message);
        });
        // Printed both before and after startHelper, so the output shows the state on each side of
        // the helper starting.
        System.out.println("canMakePurchases: " + CGGoogleiabWrapper.canMakePurchases());
        // Set before startHelper is given the product ids, of which no_ads is one.
        CGGoogleiabWrapper.setNonConsumptionProductids("[\"no_ads\"]");
        CGGoogleiabWrapper.startHelper("[\"gems_100\",\"no_ads\",\"hero_pass\"]");
        // Each wait reads the size first and expects one more message. A call that sends nothing
        // therefore only costs the time limit.
        waitForMessages(messages.size() + 1);
        System.out.println("canMakePurchases: " + CGGoogleiabWrapper.canMakePurchases());
        CGGoogleiabWrapper.buy("gems_100", "s1", "{\"chest\":7}");
        waitForMessages(messages.size() + 1);
        // Passes a purchase JSON straight to the payment server call without going through the
        // store. Its signature field is plain text rather than a store signature, so this
        // exercises the server path with a purchase the store never produced.
        CGGoogleiabWrapper.paymentServerApi("{\"orderId\":\"GPA.1\",\"productId\":\"gems_100\",\"purchaseToken\":\"t-1\","
                + "\"purchaseState\":0,\"obfuscatedAccountId\":\"fp-10001\",\"signature\":\"not-the-store's\",\"type\":1}");
        waitForMessages(messages.size() + 1);
        CGGoogleiabWrapper.checkOngoingSubscripthonOrders();
        waitForMessages(messages.size() + 1);
    }

    /** Android's part when a store's purchase page closes: its result goes to the game's activity. */
    private void closeStorePage(Activity activity) {
        // Idles first so that the buy call's startActivityForResult has run. There is a
        // precondition: if no activity was started for a result, the .intent access throws a
        // NullPointerException.
        ShadowActivity game = shadowOf(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = game.getNextStartedActivityForResult().intent;
        // The page's own intent is passed as both the request and the result data. The shadow
        // matches the request intent to its request code and delivers RESULT_OK to the activity's
        // onActivityResult.
        game.receiveResult(page, Activity.RESULT_OK, page);
    }

    /**
     * The Huawei, Amazon and MyCard stores as Unity uses them; their stand-ins, too, end every
     * purchase unpaid outside the tests.
     */
    private void otherStores(Activity activity) throws Exception {
        // One delegate serves all three store wrappers, so their replies land in the same list in
        // the order they arrive.
        CGSDKUnityCallBack unity = message -> {
            System.out.println("Unity (store payment) <- " + message);
            messages.add(message);
        };
        CGHuaweiiapWrapper.setDelegate(unity);
        CGHuaweiiapWrapper.startHelper("[\"gems_100\",\"hero_pass\"]");
        waitForMessages(messages.size() + 1);
        // The purchase page is started for a result, so closeStorePage must come before the wait
        // to hand the result back.
        CGHuaweiiapWrapper.buy("gems_100", "{\"chest\":8}");
        closeStorePage(activity);
        waitForMessages(messages.size() + 1);
        CGHuaweiiapWrapper.checkOngoingSubscripthonOrders();
        waitForMessages(messages.size() + 1);

        CGAmazonIapWrapper.setDelegate(unity);
        CGAmazonIapWrapper.startHelper("[\"gems_100\",\"no_ads\"]");
        waitForMessages(messages.size() + 1);
        CGAmazonIapWrapper.buy("no_ads", "s1", "{\"chest\":9}");
        waitForMessages(messages.size() + 1);

        CGMycardiabWrapper.setDelegate(unity);
        // Unlike the other wrappers, this helper is started without a product list.
        CGMycardiabWrapper.startHelper();
        waitForMessages(messages.size() + 1);
        System.out.println("MyCard canMakePurchases: " + CGMycardiabWrapper.canMakePurchases());
        // Takes a sequence id, a product JSON and the game's JSON. Like the CGHuaweiiapWrapper
        // purchase, it is completed by closing the page it opens.
        CGMycardiabWrapper.buy("seq-1", "{\"productId\":\"chest_10\",\"productName\":\"Chest\",\"amount\":\"150\",\"currency\":\"TWD\"}", "{\"chest\":10}");
        closeStorePage(activity);
        waitForMessages(messages.size() + 1);
    }

    /** Unity's ad delegate: prints each call and keeps it with the messages. */
    private final CGAdDelegate adDelegate = new CGAdDelegate() {
        // Every ad callback goes through here, so each one counts toward the waits in ads().
        private void print(String call) {
            System.out.println("Unity (ads) <- " + call);
            messages.add(call);
        }

        // Appends the error's JSON after a space, or nothing when the error is null, so a null
        // error never reaches toJsonString.
        private String code(CGError error) {
            return error == null ? "" : " " + error.toJsonString();
        }

        public void onAdInited(CGAdvertising.CGAdvertisingType adType) { print("onAdInited " + adType); }

        public void onAdLoaded(CGAdvertising.CGAdvertisingDuty duty, String id) { print("onAdLoaded " + duty + " " + id); }

        public void onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty duty, String id, CGError error) { print("onAdFailedToLoad " + duty + " " + id + code(error)); }

        public void onAdOpened(CGAdvertising.CGAdvertisingDuty duty, String id) { print("onAdOpened " + duty + " " + id); }

        public void onAdFailedToShow(CGAdvertising.CGAdvertisingDuty duty, String id, CGError error) { print("onAdFailedToShow " + duty + " " + id + code(error)); }

        public void onAdClosed(CGAdvertising.CGAdvertisingDuty duty, String id) { print("onAdClosed " + duty + " " + id); }

        public void onAdClicked(CGAdvertising.CGAdvertisingDuty duty, String id) { print("onAdClicked " + duty + " " + id); }

        public void onRewarded(String type, int amount, String id) { print("onRewarded " + type + " " + amount + " " + id); }

        public void onShouldShowDialog(boolean show, CGError error) { print("onShouldShowDialog " + show + code(error)); }

        public void onShowDialogFail(CGError error) { print("onShowDialogFail" + code(error)); }

        public void onShowDialogSuccessful() { print("onShowDialogSuccessful"); }
    };

    /** Ads as Unity uses them: a rewarded ad, an unknown unit, the consent check, the app-open choice. */
    private void ads() throws Exception {
        CGAdvertising ads = CGAdvertising.getInstance();
        // The wait that follows expects one callback after the delegate is set.
        ads.setDelegate(adDelegate);
        waitForMessages(messages.size() + 1);
        System.out.println("isModuleInstalled AdmobAd: " + ads.isModuleInstalled(CGAdvertising.CGAdvertisingType.AdmobAd));
        ads.loadAd(CGAdvertising.CGAdvertisingDuty.RewardAd, CGAdvertising.CGAdvertisingType.AdmobAd, "ca-app-pub-1001/rewarded");
        waitForMessages(messages.size() + 1);
        ads.showAd(CGAdvertising.CGAdvertisingDuty.RewardAd, CGAdvertising.CGAdvertisingType.AdmobAd, "ca-app-pub-1001/rewarded");
        // Showing an ad is awaited for three callbacks, where each load or check is awaited for
        // one.
        waitForMessages(messages.size() + 3);
        ads.loadAd(CGAdvertising.CGAdvertisingDuty.InterstitialAd, CGAdvertising.CGAdvertisingType.AdmobAd, "ca-app-pub-1001/unknown");
        waitForMessages(messages.size() + 1);
        ads.isShowGDPR(CGAdvertising.CGAdvertisingType.AdmobAd);
        waitForMessages(messages.size() + 1);
        // This is the last call of the step and is not awaited. Any callback it causes is counted
        // by the next step's waits.
        CGAdmobHelper.getInstance().useOpenAd(true, "ca-app-pub-1001/app-open");
    }

    /**
     * Accounts as Unity uses them: a guest, its user center binding an email through its bind
     * window, a Google sign-in bound to it.
     */
    private void accounts(Activity activity) throws Exception {
        CGAccount account = CGAccount.getInstance();
        // Set before createNewExpressAccount so the guest login's reply is captured.
        account.setDelegate(new CGAccount.Delegate() {
            private void print(String call) {
                System.out.println("Unity (account) <- " + call);
                messages.add(call);
            }

            public void onLoginSuccess(CGSession session) { print("onLoginSuccess " + session.toJsonString()); }
            public void onBindAccountSuccess(CGSession session) { print("onBindAccountSuccess " + session.getFpid() + " " + session.getAccountType()); }
            public void onBindAccountError(CGError error) { print("onBindAccountError " + error.toJsonString()); }
            public void onLogout() { print("onLogout"); }
            public void onLoginError(CGError error) { print("onLoginError " + error.toJsonString()); }
            public void onCloseUserCenter() { print("onCloseUserCenter"); }
            public void onResetPasswordPending(String message) { print("onResetPasswordPending " + message); }
            public void onResetPasswordError(CGError error) { print("onResetPasswordError " + error.toJsonString()); }
            public void onResetMobilePasswordSuccess(String fpid) { print("onResetMobilePasswordSuccess " + fpid); }
            public void onResetMobilePasswordError(CGError error) { print("onResetMobilePasswordError " + error.toJsonString()); }
            public void onBindOrLoginSuccess(boolean isCreatRole, CGSession session) { print("onBindOrLoginSuccess " + session.getFpid()); }
            public void onBindOrLoginError(CGError error) { print("onBindOrLoginError " + error.toJsonString()); }
            public void onBindOrLoginWithConfirm(String curr) { print("onBindOrLoginWithConfirm " + curr); }
            public void onBindSocialInfo(boolean status, org.json.JSONArray data) { print("onBindSocialInfo " + data); }
            public void onCountryCallingCodeSuccess(List<CountryCallingCodeBean> data) { print("onCountryCallingCodeSuccess " + data.size()); }
            public void onCountryCallingCodeError(CGError error) { print("onCountryCallingCodeError " + error.toJsonString()); }
            public void onSendSmsCodeSuccess(String result) { print("onSendSmsCodeSuccess " + result); }
            public void onSendSmsCodeError(CGError error) { print("onSendSmsCodeError " + error.toJsonString()); }
        });
        account.createNewExpressAccount();
        waitForMessages(messages.size() + 1);
        // The window stack and views are read straight away with no wait, so this relies on
        // showUserCenter adding its window before it returns.
        account.showUserCenter();
        System.out.println("user center shows: " + WindowManager.getInstance().getStackSize() + " window, fpid of "
                + account.getSession().getFpid() + ", " + ((TextView) windowView(activity, "fp__account_bound_info")).getText());
        // Steps through the bind window: open it, choose the Email type, fill both fields, then
        // register.
        windowView(activity, "fp__account_bind_account_button").performClick();
        // The type buttons are told apart by their tag, which holds the CGAccountType value.
        windowView(activity, "fp__account_type_buttons").findViewWithTag(CGAccountType.Email).performClick();
        ((TextView) windowView(activity, "fp__account_email_input")).setText("hero@puzzlehero.example");
        ((TextView) windowView(activity, "fp__account_password_input")).setText("hero-password");
        windowView(activity, "fp__account_register_button").performClick();
        // Binding is done when only the user center is left on the stack, so this waits on the
        // stack size rather than on messages.
        waitUntil(() -> WindowManager.getInstance().getStackSize() == 1);
        System.out.println("user center after binding an email in its bind window shows: "
                + ((TextView) windowView(activity, "fp__account_bound_info")).getText());
        windowView(activity, "fp__account_close_button").performClick();
        // Closing the user center is awaited for two messages.
        waitForMessages(messages.size() + 2);
        account.bind(CGAccountType.Google);
        waitForMessages(messages.size() + 1);
        // Like bind, this is awaited for one message.
        account.bindSocialInfo(true);
        waitForMessages(messages.size() + 1);
    }

    /** A view of the account window on top of the game. */
    private static View windowView(Activity activity, String idName) {
        // The newest child of the content frame is taken to be the topmost window, so the account
        // windows must be added to android.R.id.content above the game's view. An unknown name
        // resolves to id 0, which matches no view, and callers then get null.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1).findViewById(
                activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    /**
     * Support, a survey and an upload: the Messenger robot's state, the help chat opened by name,
     * a survey the player leaves with back, and a save file uploaded with a field.
     */
    private void supportSurveyAndUpload(Activity activity, BackendStandIn backend) throws Exception {
        // Printed only; nothing is awaited for it.
        System.out.println("Messenger robot state: " + CGRobotHelper.getInstance().getMessengerBotState());
        CGSupport.openSupportMethod("helpshift", "showConversation");
        // Throws a NullPointerException if opening the help chat started no activity.
        System.out.println("help chat opened: " + shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        SimpleFragmentActivity.startActivity(activity, "pz-weekly", new JSONObject().put("level", "3"));
        // Robolectric does not launch started activities. The survey's intent is therefore taken
        // from the shadow and the activity is built and set up by hand, and leaving it with back
        // is awaited for one message.
        Robolectric.buildActivity(SimpleFragmentActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().onBackPressed();
        waitForMessages(messages.size() + 1);

        // Written into the app's files directory so that FileBody has a real file to read for the
        // upload.
        File save = new File(activity.getFilesDir(), "save.dat");
        try (FileOutputStream out = new FileOutputStream(save)) {
            out.write("{\"stage\":3}".getBytes(StandardCharsets.UTF_8));
        }
        // The answer and the failure each become one message, so the single wait below ends either
        // way, and the message's prefix tells which happened.
        FileUploadRequest upload = new FileUploadRequest(backend.getBaseUrl() + "/upload",
                answer -> messages.add("upload: " + answer), error -> messages.add("upload failed: " + error));
        upload.getFileUploadEntity().addPart("player", new StringBody("fp-10001", ContentType.TEXT_PLAIN));
        upload.getFileUploadEntity().addPart("save", new FileBody(save));
        // Queued through NetworkUtils. The wait that follows collects the answer or the failure.
        NetworkUtils.add(upload);
        waitForMessages(messages.size() + 1);
        // Prints the newest message, which is expected to be the upload's.
        System.out.println(messages.get(messages.size() - 1));
    }

    /**
     * A push message as FCM delivers it to the app's messaging service, and dynamic links as
     * Unity uses them: a short link built with a payload, then the payload read back from it.
     */
    private void pushAndLinks() throws Exception {
        // The service gets one start command with an intent carrying the message fields as extras,
        // the way the platform delivers a push. One resulting message is awaited.
        Robolectric.buildService(CGFcmMessagingService.class, new Intent().putExtra("google.message_id", "m-1")
                .putExtra("title", "Your lives are full").putExtra("campaign_id", "c-1")).create().startCommand(0, 1);
        waitForMessages(messages.size() + 1);
        CGDynamiclinkHelper links = CGDynamiclinkHelper.getInstance();
        links.setDelegate(new CGDynamiclinkHelper.Delegate() {
            public void onBuildShortLinkSuccess(String shortLink) {
                System.out.println("Unity (links) <- onBuildShortLinkSuccess " + shortLink);
                messages.add(shortLink);
                // Requesting the payload inside the success callback chains the second call onto
                // the first. That is why a single wait for two messages covers both the link and
                // its payload.
                links.requestPayload(shortLink);
            }

            public void onBuildShortLinkFail(CGError error) { print("onBuildShortLinkFail " + error.toJsonString()); }

            public void onRequestPayloadSuccess(String payload) { print("onRequestPayloadSuccess " + payload); }

            public void onRequestPayloadFail(CGError error) { print("onRequestPayloadFail " + error.toJsonString()); }

            public void onShareToMessengerFail(CGError error) { print("onShareToMessengerFail " + error.toJsonString()); }

            public void onShareToMessengerUnknow() { print("onShareToMessengerUnknow"); }

            private void print(String call) {
                System.out.println("Unity (links) <- " + call);
                messages.add(call);
            }
        });
        links.buildShortDynamicLink("{\"level\":3}");
        waitForMessages(messages.size() + 2);
    }

    /**
     * The expansion files as Unity uses them. With no .obb the game starts the download service,
     * whose licence check the Play Store's licensing service (its stand-in, bound as Android
     * binds it) refuses; then an .obb of our own is put in place and read.
     */
    private void expansionFiles(Activity activity) throws Exception {
        UnityObbManager obb = UnityObbManager.getInstance();
        // init runs twice, once before any .obb exists and once after one is written, so the
        // manager reads storage again each time.
        obb.init(activity);
        System.out.println("obb: isObbExist " + obb.isObbExist() + ", versionCode " + obb.getVersionCode());

        // Any bind to the licensing component is answered with the binder of a locally created
        // LicensingService, so the download service's licence check reaches it.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", LicensingService.class.getName()), new LicensingService().onBind(null));
        Robolectric.buildService(UnityDownloaderService.class, new Intent(activity, UnityDownloaderService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The download service's progress is read back from the log lines tagged
        // DownloadNotification, since no delegate is registered for it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DownloadNotification")) {
            System.out.println("download " + item.msg);
        }
        System.out.println("download service running: " + DownloaderService.isServiceRunning());

        // Follows the Android/obb/<package> layout and the main.<version>.<package>.obb naming,
        // with 1 as the version part.
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + activity.getPackageName());
        obbDir.mkdirs();
        // The .obb is a plain zip with a single entry, levels/1.json, and hasFile and getFile look
        // up that entry afterward.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(obbDir, "main.1." + activity.getPackageName() + ".obb")))) {
            zip.putNextEntry(new ZipEntry("levels/1.json"));
            zip.write("{\"moves\":20}".getBytes(StandardCharsets.UTF_8));
        }
        obb.init(activity);
        System.out.println("obb: isObbExist " + obb.isObbExist() + ", hasFile levels/1.json " + obb.hasFile("levels/1.json")
                + ", getFile levels/1.json " + new String(obb.getFile("levels/1.json"), StandardCharsets.UTF_8));
    }

    @Test
    public void run() throws Exception {
        // Started first and stopped in the finally block, so its port is freed even when a step
        // throws.
        BackendStandIn backend = new BackendStandIn(BackendStandIn.PORT);
        try {
            // Robolectric starts no content providers unless asked, so the startup provider is set
            // up by hand before the activity. The authority is given with it.
            Robolectric.setupContentProvider(InitializationProvider.class, "com.melsalia.puzzlehero.androidx-startup");
            // setup() takes the activity through create, start and resume, so it is in its running
            // state before any SDK call.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Set before install so that the install's replies are captured.
            CGSdkWrapper.setDelegate(message -> {
                System.out.println("Unity <- " + message);
                messages.add(message);
            });
            CGSdkWrapper.install("sandbox");
            // Waits only for the first message. The later wait for 4 counts two messages from
            // install.
            waitForMessages(1);
            System.out.println("isSdkInstalled: " + CGSdkWrapper.isSdkInstalled());

            CGSdkWrapper.logUserLogin("fp-10001");
            CGSdkWrapper.traceData("level_complete", "{\"level\":\"3\"}", 1);
            CGSdkWrapper.quaryDeviceLevel("{\"gameName\":\"PuzzleHero\",\"systemMemorySize\":4096,\"processorCount\":8}");
            // After the install's two messages: the push token registered at login, the device level.
            waitForMessages(4);
            // The backend's lists are printed after the wait for four messages and are not awaited
            // separately.
            System.out.println("BI events received by the backend: " + backend.biEvents);
            System.out.println("RUM events received by the backend: " + backend.rumEvents);

            // Each step measures its waits from the current size of messages. A callback that
            // arrives late from one step therefore counts toward the next step's waits.
            payment();
            System.out.println("orders uploaded to the backend: " + backend.orders);
            otherStores(activity);
            ads();
            pushAndLinks();
            accounts(activity);
            supportSurveyAndUpload(activity, backend);
            expansionFiles(activity);
        } finally {
            backend.stop();
        }
    }
}

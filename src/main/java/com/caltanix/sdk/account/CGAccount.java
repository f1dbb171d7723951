package com.caltanix.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.views.WindowManager;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.JobQueue;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGAccount extends BaseModule
{
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "4.0.28", 0);
    public static final String LOGIN_PARAMS = "login_params";
    private static Set<CGAccountType> availableAccountTypes;
    private static final String MODULE_TAG = "ACCOUNT";
    private static final String LOG_TAG = CGAccount.class.getSimpleName();
    public static CGLogUtil mLogUtil = new CGLogUtil("account", LOG_TAG);
    protected interface tryBind {
        void tryBindError(CGError error);
        void tryBindSuccess(CGSession session);
    }

    public static boolean showLogo = true;
    /**
     * Eager singleton shared by every caller. delegate and jobQueue are static too, so one
     * delegate and one queue serve the whole process.
     */
    private static final CGAccount instance = new CGAccount();
    private static Delegate delegate;
    private static final JobQueue jobQueue = new JobQueue();
    private boolean enableWelcomeMessage = true;
    private boolean enableForceBinding = false;
    /**
     * 3600 * 1000 * 24 * 3 = 259,200,000 ms, which is three days. The int product stays below
     * Integer.MAX_VALUE before it is widened to long.
     */
    private long forceBindingAfterMillis = 3600 * 1000 * 24 * 3;
    private boolean forceBindingFlag;
    private boolean enableBindAccountInUserCenter = true;
    private boolean enableSwitchAccountInUserCenter = true;
    private boolean enableLogoutInUserCenter = true;
    private boolean enableSwitchToBoundAccount = true;
    private boolean enableChangePassword = true;
    private boolean enableFanpage = false;
    private boolean enableCheckSession = true;
    private String fanpageUrl;
    public boolean showEmail = true;
    public boolean showGuest = true;
    public String privacyUrl="https://www.publisher.example/privacy-policy";
    public String termsUrl="https://www.publisher.example/terms-of-service/";
    public boolean policyEnable=false;
    /**
     * These values are passed as the type argument of sendSmsCode and validateCaptcha.
     */
    public static final String SEND_SMS_CODE_TYPE_UNREGISTERED="0";
    public static final String SEND_SMS_CODE_TYPE_REGISTERED="1";

    public interface OnGetAccountTypesListener {
        void onSuccess(Set<CGAccountType> accountTypes);
        void onError(CGError error);
    }

    /**
     * Inner listener for obtain country calling code
     */
    public interface CountryCallingCodeListener{
        void onSuccess(List<CountryCallingCodeBean> beans);
        void onError(CGError error);
    }

    public interface SendSmsCodeListener{
        void onSuccess(String result);
        void onError(CGError error);
    }

    public interface ResetMobilePasswordListener{
        void onSuccess(String result);
        void onError(CGError error);
    }


    public interface Delegate {
        void onLoginSuccess(CGSession session);
        void onBindAccountSuccess(CGSession session);
        void onBindAccountError(CGError error);
        void onLogout();
        void onLoginError(CGError error);
        void onCloseUserCenter();
        void onResetPasswordPending(String message);
        void onResetPasswordError(CGError error);
        void onResetMobilePasswordSuccess(String fpid);
        void onResetMobilePasswordError(CGError error);

        /**
         * CGAccount.bindOrLoginWithConfirm()接口的回调
         * @param isCreatRole
         * @param session
         */
        void onBindOrLoginSuccess(boolean isCreatRole, CGSession session);

        /**
         * CGAccount.bindOrLoginWithConfirm()接口的回调
         * @param cgError
         */
        void onBindOrLoginError(CGError cgError);

        /**
         * 是否重新登录curr账号
         */
        void onBindOrLoginWithConfirm(String curr);

        void onBindSocialInfo(boolean status,JSONArray data);

        /**
         * CGAccount.countryCallingCode()接口的回调
         * @param data
         */
        void onCountryCallingCodeSuccess(List<CountryCallingCodeBean> data);

        /**
         * CGAccount.countryCallingCode()接口的回调
         * @param error
         */
        void onCountryCallingCodeError(CGError error);

        /**
         * 验证码回调
         * @param deviceId
         */
        void onSendSmsCodeSuccess(String deviceId);

        /**
         * 验证码发送失败
         * @param error
         */
        void onSendSmsCodeError(CGError error);
    }

    private CGAccountType tempAccountType;
    private Map<String, String> tempParameters = null;
    private JSONObject mSocialUserProfile = null;

    private AccountPresenter presenter = new CGAccountPresenter(this);

    private void checkSocialInfo(CGSession session){
        // Non-social sessions go straight to bindSocialInfo(false). Social ones refresh the
        // profile first, and bindSocialInfo(false) runs on success and on error alike.
        if(!session.getAccountType().getGroup().equals(CGAccountType.Group.Social)){
            bindSocialInfo(false);
        }else {
            CGSdk.socialUserUpdate(getSession().getAccountType().getSocialType().toLowerCase(), new CGCallback() {
                @Override
                public void onError(CGError cgError) {
                    bindSocialInfo(false);
                }

                @Override
                public void onSuccess(JSONObject cgData) {
                    try {
                        // social_type is added so handleSocialInfo sees which network the data
                        // belongs to. A failed put is ignored and the data is still passed on.
                        cgData.put("social_type", getSession().getAccountType().getSocialType().toLowerCase());
                    } catch (JSONException e) {
                    }
                    presenter.handleSocialInfo(cgData);
                    bindSocialInfo(false);
                }
            });
        }
    }

    private void clearLoginStatus() {
        LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), LOGIN_PARAMS);
    }

    public static CGAccount getInstance() {
        return instance;
    }

    private void showLoginWelcome() {
        final Activity current = ContextUtils.getCurrentActivity();
        if (current == null) {
            return;
        }
        Window w = current.getWindow();
        if (w == null) {
            Log.w(LOG_TAG, "Could not get current active window.");
            return;
        }
        LayoutInflater inflater = (LayoutInflater) current.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popUpView = inflater.inflate(ResourceUtils.getLayoutId(current, "fp__account_login_welcome"), null);
        String name = ResourceUtils.getString(current, "fp__account_login_welcome");
        final CGSession session = this.getSession();

        // An invalid session or a missing account type shows no popup at all.
        if (session.isValid() && session.getAccountType() != null) {
            switch (session.getAccountType().getGroup()) {
                case Express:
                    // Every "{}" in the resource text is replaced by the identifier for the
                    // account group: fpid for Express, SNS name plus type for Social (fpid when
                    // there is no name), and mobile or email otherwise.
                    name = name.replace("{}", session.getFpid());
                    break;
                case Social:
                    if (session.getSnsName() == null){
                        name = name.replace("{}", session.getFpid());
                    }else {
                        name = name.replace("{}", session.getSnsName() + " (" + session.getAccountType().name() + ")");
                    }
                    break;
                case Mobile:
                    name = name.replace("{}", session.getMobile());
                    break;
                case Email:
                    name = name.replace("{}", session.getEmail());
                    break;
                // An unknown group only logs. The popup still shows, with the unreplaced text.
                default:
                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("showLoginWelcome")
                            .eTag("get_available_account")
                            .logs("Error in showLoginWelcome(): Unknown login type.")
                            .build());
            }
            TextView welcomeMessage = (TextView)popUpView.findViewById(ResourceUtils.getId(current,"fp__account_login_welcome_msg"));
            if (name != null){
                welcomeMessage.setText(name);
                final PopupWindow popup = new PopupWindow(popUpView);
                popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                // setHeight takes pixels, so this is 200 px regardless of screen density.
                popup.setHeight(200);
                popup.setClippingEnabled(false);
                popup.setAnimationStyle(ResourceUtils.getStyleId(current,"fp__account_login_welcome_popup_slide"));
                // new Handler() uses the calling thread's looper. Through onLoginSuccess this runs
                // on the main looper. The popup is dismissed 3000 ms later if it is still showing.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (popup != null && popup.isShowing()) {
                            popup.dismiss();
                        }
                    }
                }, 3000);
                Rect r = new Rect();
                // r.top is the top of the visible display frame, so the popup starts below the top
                // system bar rather than under it.
                w.getDecorView().getWindowVisibleDisplayFrame(r);
                // Checked after the dismiss task is posted. When the activity is finishing, no
                // popup is shown and the task later finds it not showing.
                if(current.isFinishing()) {
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.d)
                            .logs("show welcome error\uff0cactivity is finishing.")
                            .build());
                    return;
                }
                popup.showAtLocation((View) current.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP, 0, r.top);
            }
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void createNewExpressAccount() {
        Activity ctx = ContextUtils.getCurrentActivity();
        // Adding the current time makes the guid differ on every call, even on the same device. It
        // is saved before the Express login starts.
        String guid = DeviceUtils.md5(DeviceUtils.getAndroidId(ctx) + System.currentTimeMillis());
        LocalStorageUtils.save(ctx, "guid", guid);
        CGAccount.this.login(CGAccountType.Express);
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void login(CGAccountType accountType) {
        login(accountType, null);
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bind(CGAccountType accountType) {
        bind(accountType, null);
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bind(CGAccountType accountType, Map<String, String> parameters) {
        presenter.signUp(accountType, parameters);
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bind() {
        bind(null, null);
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void register(String email, String password) {
        // Registration is refused while a session is logged in. Only a debug log is written.
        if (isUserLoggedIn()) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("User has already logged in, try to logout first.")
                    .build());
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("method", "signup");
        parameters.put("email", email);
        parameters.put("password", password);
        presenter.loginWithCredentials(CGAccountType.Email, parameters);
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void registerMobile(final MobileLoginBean bean) {
        // A null bean is ignored without any callback.
        if (bean == null){
            return;
        }
        if (isUserLoggedIn()) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("User has already logged in, try to logout first.")
                    .build());
            return;
        }
        // "0" is the same value as SEND_SMS_CODE_TYPE_UNREGISTERED. The signup request is sent
        // only after captcha validation yields a token; a validation error goes to onLoginError.
        presenter.validateCaptcha(bean, "0", new AccountPresenter.TokenCallback() {
            @Override
            public void onTokenCallBackSuccess(String token) {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("method", "signup");
                parameters.put("mobile", bean.mobile);
                parameters.put("code", bean.code);
                parameters.put("csc", bean.csc);
                parameters.put("password", bean.password);
                parameters.put("token",token);

                presenter.loginWithCredentials(CGAccountType.Mobile, parameters);
            }
            @Override
            public void onTokenCallBackError(CGError error) {
                CGAccount.getInstance().onLoginError(error);
            }
        });
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void loginMobile(String mobile, String csc, String password) {
        final Map<String, String> parameters = new HashMap<>();
        parameters.put("mobile", mobile);
        parameters.put("password", password);
        parameters.put("csc", csc);

        login(CGAccountType.Mobile, parameters);
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bindMobile(final MobileLoginBean bean){
        // Binding also waits for a captcha token. A validation error goes to onBindAccountError.
        presenter.validateCaptcha(bean, "0", new AccountPresenter.TokenCallback() {
            @Override
            public void onTokenCallBackSuccess(String token) {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("mobile", bean.mobile);
                parameters.put("csc", bean.csc);
                parameters.put("token",token);
                parameters.put("password", bean.password);

                bind(CGAccountType.Mobile, parameters);
            }
            @Override
            public void onTokenCallBackError(CGError error) {
                onBindAccountError(error);
            }
        });
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void resetMobilePassword(MobileLoginBean bean){
        resetMobilePasswordOnLinstener(bean,  new ResetMobilePasswordListener() {
            @Override
            public void onSuccess(String result) {
                if(CGAccount.delegate != null){
                    CGAccount.delegate.onResetMobilePasswordSuccess(result);
                }
            }

            @Override
            public void onError(CGError error) {
                if(CGAccount.delegate != null){
                    CGAccount.delegate.onResetMobilePasswordError(error);
                }
            }
        });
    }

    /**
     * @param bean 验证码参数
     * @param listener 回调
     */
    public void resetMobilePasswordOnLinstener(final MobileLoginBean bean, final ResetMobilePasswordListener listener){
        // "1" is the same value as SEND_SMS_CODE_TYPE_REGISTERED.
        presenter.validateCaptcha(bean, "1", new ResetMobilePasswordTokenCallback(this, bean, listener));
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void setDelegate(Delegate delegate) {
        CGAccount.delegate = delegate;
    }

    @Override
    public void initialize(JSONObject configs) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        // The endpoint is overridden only by a non-empty value.
        if (configs.has("passport_client_new_api_endpoint")){
            String cfgPassportURL = configs.getString("passport_client_new_api_endpoint");
            if (!TextUtils.isEmpty(cfgPassportURL)){
                RuntimeConstantsUtils.setPassportClientEndpoint(cfgPassportURL);
            }
        }
        if (configs.has("enable_welcome_msg")) {
            enableWelcomeMessage = configs.getBoolean("enable_welcome_msg");
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("enable_welcome_msg:"+enableWelcomeMessage)
                    .build());
        }else {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("enable_welcome_msg not in ")
                    .build());
        }
        if (configs.has("show_logo")) {
            showLogo = configs.getBoolean("show_logo");
        }

        if (configs.has("enable_force_binding_window")) {
            enableForceBinding = configs.getBoolean("enable_force_binding_window");
            if (configs.has("force_binding_after_seconds")) {
                // Seconds are turned into millis, e.g. 86400 gives 86,400,000 (one day). This is
                // read only inside enable_force_binding_window; otherwise the three-day default
                // stays.
                forceBindingAfterMillis = configs.getLong("force_binding_after_seconds") * 1000;
            }
        }

        if (configs.has("enable_bind_account")) {
            enableBindAccountInUserCenter = configs.getBoolean("enable_bind_account");
        }

        if (configs.has("enable_switch_account")) {
            enableSwitchAccountInUserCenter = configs.getBoolean("enable_switch_account");
        }

        if (configs.has("enable_change_password")) {
            enableChangePassword = configs.getBoolean("enable_change_password");
        }

        if (configs.has("enable_logout")) {
            enableLogoutInUserCenter = configs.getBoolean("enable_logout");
        }

        if (configs.has("enable_switch_to_bound_account")) {
            enableSwitchToBoundAccount = configs.getBoolean("enable_switch_to_bound_account");
        }

        // Both keys are required. With only one present, fanpage stays off and fanpageUrl stays
        // null.
        if (configs.has("enable_fanpage") && configs.has("fanpage_url")) {
            enableFanpage = configs.getBoolean("enable_fanpage");
            fanpageUrl = configs.getString("fanpage_url");
        }

        if (configs.has("enable_check_session")) {
            enableCheckSession = configs.getBoolean("enable_check_session");
        }

        if (configs.has("show_email")){
            showEmail=configs.getBoolean("show_email");
        }

        if (configs.has("show_guest")){
            showGuest=configs.getBoolean("show_guest");
        }

        // Without the key, the stored alias is wiped so that a value from an earlier initialize
        // does not carry over.
        if(configs.has("caltanix_id_alias")){
            //如果客户端传入ID显示别名
            String idAlias=configs.getString("caltanix_id_alias");
            LocalStorageUtils.save(ContextUtils.getCurrentActivity(),"caltanix_id_alias",idAlias);
        }else{
            LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(),"caltanix_id_alias");
        }
        // Same rule as the alias: an absent key wipes the stored flag.
        if(configs.has("custom_logo_enable")){
            //如果客户端传入true 显示自定义logo
            boolean isCustomLogoEnable = configs.getBoolean("custom_logo_enable");
            LocalStorageUtils.save(ContextUtils.getCurrentActivity(),"custom_logo_enable",isCustomLogoEnable);
        }else{
            LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(),"custom_logo_enable");
        }
        if(configs.has("user_privacy_policy")){
            JSONObject privacyPolicyJson=configs.getJSONObject("user_privacy_policy");
            // "enable" is required once user_privacy_policy exists. getBoolean throws otherwise,
            // and initialize stops before moduleInitialized is set.
            policyEnable=privacyPolicyJson.getBoolean("enable");
            // With the policy disabled, the URLs are not read and the defaults stay.
            if(policyEnable){
                if(privacyPolicyJson.has("privacy_policy")){
                    String tempPrivacyString=privacyPolicyJson.getString("privacy_policy");
                    if(tempPrivacyString.startsWith("https://")){
                        this.privacyUrl=tempPrivacyString;
                    }
                }
                if(privacyPolicyJson.has("terms_of_use")){
                    String tempPrivacyString=privacyPolicyJson.getString("terms_of_use");
                    if(tempPrivacyString.startsWith("https://")){
                        this.termsUrl=tempPrivacyString;
                    }
                }
            }
        }

        // This is set last, so any JSONException above leaves the module uninitialized.
        moduleInitialized = true;
    }

    /**
     * @return Global CGSession
     */
    public CGSession getSession() {
        return CGSession.getInstance();
    }

    /**
     * To determine if the user is already logged in and has the session enabled by calling this method.
     *
     * @return true if the user is already logged in and False otherwise.
     */
    public boolean isUserLoggedIn() {
        return this.getSession().isLoggedIn();
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void logout() {
        // Logout runs only with a logged-in session. deActive runs before onLogout notifies
        // anyone.
        if (this.isUserLoggedIn()) {
            this.deActive();
            onLogout();
        } else {
            Log.w(LOG_TAG, "User not logged in.");
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void login() {
        // Without an installed SDK, the delegate gets SdkNotInstall and no login starts.
        if (!CGSdk.isSdkInstalled()) {
            VerificationUtils.FunctionSendToPc("result", "onLoginError:" + CGError.SdkNotInstall.toJsonString(), 0);
            delegate.onLoginError(CGError.SdkNotInstall);
            return;
        }
        login(null, null);
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void changePassword(String oldPassword, String newPassword) {
        presenter.changePassword(oldPassword, newPassword);
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void resetPassword(String email) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("method", "reset_password");
        parameters.put("email", email);
        AccountApi.request(parameters, new AccountApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    /** Get fpid from async api calling **/
                    String fpid = data.getString("fpid");
                    onResetPasswordPending(fpid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onResetPasswordError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError error) {
                onResetPasswordError(error);
            }
        });
    }


    /**
     * all login will go to here;
     * @param accountType  switch to next (A->B)
     * @param parameters
     */
    public void login(CGAccountType accountType, Map<String, String> parameters) {
        // Kept so that onOpenSession(false) can retry the same login. login() goes through
        // login(null, null) and resets both to null.
        tempAccountType = accountType;
        tempParameters = parameters;
        presenter.login(accountType, parameters);
    }

    public void loginEmail(){
        WindowManager.getInstance().showEmailAccount();
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void tryBindElseLogin(CGAccountType expectedAccountType) {
        presenter.tryBindElseLogin(expectedAccountType);
    }

    /**
     * Logout current user
     */
    public void deActive() {
        presenter.logout();
    }

    protected void onLoginSuccess(CGSession session) {
        // This fpid is wiped again in onLogout.
        LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "CONTEXT_UTILS_RECENTLY_USERID", session.getFpid());

        // WindowManager is told only when it has windows on its stack.
        if (WindowManager.getInstance().getStackSize() != 0) {
            WindowManager.getInstance().onLoginSuccess();
        }

        CGSdk.logUserLogin(session.getFpid());
        // A platform login is followed by a bind-or-login with the Google account type
        if (session.getAccountType().getGroup().equals(CGAccountType.Group.Platform)) {
            tryBindElseLogin(CGAccountType.Google);
        } else {
            // Non-platform logins notify the delegate here. The Platform branch above hands over
            // to tryBindElseLogin and does not call the delegate in this method.
            VerificationUtils.FunctionSendToPc("result","onLoginSuccess:"+session.toJsonString(), 1);
            delegate.onLoginSuccess(session);
            //Bind SnsName
            checkSocialInfo(session);
            // The short-link report needs both the sender id and the token. Both are wiped after
            // reporting, so each stored pair is reported at most once.
            String senderGuid = LocalStorageUtils.retrieve(ContextUtils.getActiveContext(), "CONTEXT_UTILS_SENDER_ID", null);
            String token = LocalStorageUtils.retrieve(ContextUtils.getActiveContext(), "CONTEXT_UTILS_TOKEN", null);
            if (!TextUtils.isEmpty(senderGuid) && !TextUtils.isEmpty(token)) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("sender_id", senderGuid);
                params.put("token", token);
                params.put("receiver_id", session.getFpid());
                CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.login_from_shortlink, params);
                LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "CONTEXT_UTILS_SENDER_ID");
                LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "CONTEXT_UTILS_TOKEN");
            }
            if (enableWelcomeMessage) {
                // Posting to the main looper builds the popup on the UI thread whatever thread
                // calls this. It appears 2000 ms after the delegate callback.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoginWelcome();
                    }
                }, 2000);
            }
        }
    }

    /**
     * @hide
     */
    public void onLoginSuccessByDelegate(CGSession session) {
        delegate.onLoginSuccess(session);
    }

    /**
     * WindowManager is updated first. The stored user id and LOGIN_PARAMS are wiped and the
     * current user is reset before the delegate hears onLogout.
     */
    protected void onLogout() {
        if (WindowManager.getInstance().isUserCenterInStack()) {
            WindowManager.getInstance().onLogout();
        }
        LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "CONTEXT_UTILS_RECENTLY_USERID");
        CGSdk.logUserLogout();
        VerificationUtils.FunctionSendToPc("result","onLogout",1);
        clearLoginStatus();
        ContextUtils.getCurrentUser().reset();
        delegate.onLogout();
    }

    /**
     * needLogin true means a session is open, so this either forces a bind or finishes the login.
     * With false, it repeats the last login with the type and parameters kept by login(type,
     * params), or calls the no-argument login() when no type was kept.
     */
    protected void onOpenSession(boolean needLogin) {
        if (needLogin) {
            // Force binding window
            long firstLoginTime = getSession().getFirstLoginMillis();
            long currentTime = System.currentTimeMillis();
            long timePast = currentTime - firstLoginTime;
            if (enableForceBinding && timePast > forceBindingAfterMillis) {
                // The flag makes the next bind result, success or error, reach the delegate as
                // onLoginSuccess instead of a bind callback.
                forceBindingFlag = true;
                bind();
            } else {
                onLoginSuccess(getSession());
            }
        } else if (tempAccountType == null) {
            login();
        } else {
            login(tempAccountType, tempParameters);
        }
    }

    protected void needSocialReLogin(){
        WindowManager.getInstance().showSwitchToBoundAccount();
    }

    public void socialReLogin(){
        presenter.openSession();
    }

    /**
     * Notifies the delegate of a login error.
     * @param error
     */
    public void onDelegateLoginError(CGError error){
        // With no delegate set, the error is dropped.
        if(CGAccount.delegate != null) {
            VerificationUtils.FunctionSendToPc("result","onLoginError:"+error.toJsonString(),0);
            CGAccount.delegate.onLoginError(error);
        }
    }

    /**
     * Errors go to the main login window when it is on the stack, otherwise to the delegate.
     */
    public void onLoginError(CGError error) {
            // from main login ui
            if (WindowManager.getInstance().isMainLoginInStack()) {
                WindowManager.getInstance().onLoginError(error);
            }else {
                onDelegateLoginError(error);
            }
    }

    /**
     * Goes to the reset-password window when it is open, otherwise to the delegate.
     */
    protected void onResetPasswordPending(String fpid) {
        if (WindowManager.getInstance().isResetPasswordInStack()) {
            WindowManager.getInstance().onResetPasswordPending(fpid);
        } else {
            VerificationUtils.FunctionSendToPc("result","onResetPasswordPending:"+fpid,1);
            delegate.onResetPasswordPending(fpid);
        }
    }

    protected void onResetPasswordError(CGError error) {
        if (WindowManager.getInstance().isResetPasswordInStack()) {
            WindowManager.getInstance().onResetPasswordError(error);
        } else {
            VerificationUtils.FunctionSendToPc("result","onResetPasswordError:"+error.toJsonString(),0);
            delegate.onResetPasswordError(error);
        }
    }

    /**
     * Change-password results are delivered only to the open window. There is no delegate callback
     * for them.
     */
    protected void onChangePasswordPending(String fpid) {
        if (WindowManager.getInstance().isChangePasswordInStack()) {
            WindowManager.getInstance().onChangePasswordPending(fpid);
        }
    }

    protected void onChangePasswordError(CGError error) {
        if (WindowManager.getInstance().isChangePasswordInStack()) {
            WindowManager.getInstance().onChangePasswordError(error);
        }
    }

    protected void onBindAccountSuccess(final CGSession session) {
        checkSocialInfo(session);
        if (!WindowManager.getInstance().isUserCenterInStack()) {
            // A bind started by force binding ends the login flow. It is reported as
            // onLoginSuccess, and the flag is cleared so later binds report normally.
            if(forceBindingFlag){
                forceBindingFlag = false;
                VerificationUtils.FunctionSendToPc("result","onLoginSuccess:"+session.toJsonString(),1);
                CGAccount.delegate.onLoginSuccess(session);
            }else { //others
                VerificationUtils.FunctionSendToPc("result","onBindAccountSuccess:"+session.toJsonString(),1);
                CGAccount.delegate.onBindAccountSuccess(session);
            }
        } else {
            // Ensure user center is shown before notify developer.
            jobQueue.clear();
            // Clearing first keeps only the latest bind result. The delegate callback waits in the
            // queue until runJobsInQueue is called.
            jobQueue.add(new JobQueue.Job() {
                @Override
                public void run() {
                    VerificationUtils.FunctionSendToPc("result","onBindAccountSuccess:"+session.toJsonString(),1);
                    CGAccount.delegate.onBindAccountSuccess(session);
                }
            });
            WindowManager.getInstance().onBindAccountSuccess();
        }
    }

    protected void onBindAccountError(final CGError error) {
        if (!WindowManager.getInstance().isUserCenterInStack()) {
            // A failed forced bind still completes the login with the session already open. The
            // bind error never reaches the delegate, and the flag is reset for later binds.
            if(forceBindingFlag){
                //force login;
                forceBindingFlag = false;
                VerificationUtils.FunctionSendToPc("result","onLoginSuccess:"+getSession().toJsonString(),1);
                // login success
                CGAccount.delegate.onLoginSuccess(getSession());
            }else {
                VerificationUtils.FunctionSendToPc("result","onBindAccountError:"+error.toJsonString(),0);
                CGAccount.delegate.onBindAccountError(error);
            }
        }else {
            // on usercenter show error
            jobQueue.clear();
            // As with success, only the latest error is queued. The delegate hears it when
            // runJobsInQueue is called.
            jobQueue.add(new JobQueue.Job() {
                @Override
                public void run() {
                    VerificationUtils.FunctionSendToPc("result","onBindAccountError:"+error.toJsonString(),0);
                    CGAccount.delegate.onBindAccountError(error);
                }
            });
            WindowManager.getInstance().onBindAccountError(error);
        }
    }

    /**
     * Runs jobs on the caller's thread until poll returns null.
     */
    public void runJobsInQueue() {
        while (true) {
            JobQueue.Job job = jobQueue.poll();
            if (job == null) {
                return;
            }
            job.run();
        }
    }

    public void onAccountMismatchCancel(){
        socialReLogin();
    }

    /**
     * Repeats the current social login with the stored SNS id and access token, and asks for
     * bound-account info. platform_name is sent only when a name is known.
     */
    public void onAccountMismatchContinue() {
        CGSession session = getSession();
        CGAccountType accountType = session.getAccountType();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("method", accountType.getApi());
        parameters.put("platform_id", session.getSnsId());
        parameters.put("access_token", session.getSnsAccessToken());
        if (session.getSnsName() != null) {
            parameters.put("platform_name", session.getSnsName());
        }
        parameters.put("require_bound_info", "true");
        presenter.loginWithCredentials(accountType, parameters);
    }

    /**
     * The session is downgraded to Express, made active and saved before the login is finished as
     * usual.
     */
    public void onSwitchToSocialLoginCancel(){
        CGSession session = getSession();
        session.setAccountType(CGAccountType.Express);
        session.setState(CGSession.State.Active);
        session.save();
        onLoginSuccess(session);
    }

    /**
     * When confirm is true, this replays the login saved under LOGIN_PARAMS. When false, the saved
     * parameters are discarded.
     */
    public void confirmLogin(boolean confirm){
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.e)
                .logs("Login again is confirm, confirm status:"+confirm)
                .build());

        if (confirm) {
            HashMap<String,Object> loginMap = (HashMap<String,Object>)LocalStorageUtils.readObject(ContextUtils.getCurrentActivity() , LOGIN_PARAMS);
            // A null or empty stored map only logs.
            if (loginMap != null && loginMap.size() != 0) {
                CGAccountType loginType = (CGAccountType) loginMap.get("login_type");
                // Without login_type, nothing is retried.
                if (loginType == null){
                    return;
                }
                try {
                    // Drop login_type and the stored fpid before signing in again
                    HashMap<String,String> loginParameters = new HashMap<>();
                    for (String key : loginMap.keySet()) {
                        if (!"login_type".equals(key) && !"fpid".equals(key)) {
                            // Values are cast to String. A non-String value throws
                            // ClassCastException, which is caught below, and no login is
                            // attempted.
                            loginParameters.put(key,(String) loginMap.get(key));
                        }
                    }
                    // to re signin requerst;
                    presenter.tryLogin(loginType, loginParameters);
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                        .logLevel(CGLog.LogLevel.e)
                        .logs("Login status is not existent")
                        .build());
            }

        } else {
            clearLoginStatus();
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("confirmLogin")
                    .eTag("account-bindOrLogin-callback")
                    .logs("client give up switch account")
                    .build());
        }
    }

    public boolean isEnableFanpage() {
        return enableFanpage;
    }

    public boolean isEnableCheckSession() {
        return enableCheckSession;
    }

    public boolean isEnableBindAccountInUserCenter() {
        return enableBindAccountInUserCenter;
    }

    public boolean isEnableSwitchAccountInUserCenter() {
        return enableSwitchAccountInUserCenter;
    }

    public boolean isEnableLogoutInUserCenter() {
        return enableLogoutInUserCenter;
    }

    public boolean isEnableSwitchToBoundAccount() {
        return enableSwitchToBoundAccount;
    }

    public boolean isEnableChangePassword() {
        return enableChangePassword;
    }

    public String getFanpageUrl() {
        return fanpageUrl;
    }

    public void onCloseUserCenter(){
        VerificationUtils.FunctionSendToPc("result","onCloseUserCenter",1);
        delegate.onCloseUserCenter();
    }

    @Override
    public void onPause() {
        WindowManager.getInstance().onPause();
    }

    @Override
    public void onResume() {
        WindowManager.getInstance().onResume();
    }


    /**
     * @param bindAccountTypes
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void bindOrLoginWithConfirm(CGAccountType bindAccountTypes){
        presenter.bindOrLogin(bindAccountTypes);
    }

    /**
     * Leaving the main login UI is reported as a LoginCancel login error.
     */
    public void backOnmainLoginUI() {
        if (delegate != null) {
            VerificationUtils.FunctionSendToPc("result", "onLoginError:"+CGError.LoginCancel.toJsonString(), 0);
            delegate.onLoginError(CGError.LoginCancel);
        }
    }


    @ApiAnnotation(clazz = "CGAccount")
    public void bindSocialInfo(boolean is_status) {
        presenter.getAccountInfo(is_status);
    }

    public void onBindOrLoginSuccessByDelegate(boolean isCreatRole, CGSession session){
        delegate.onBindOrLoginSuccess(isCreatRole, session);
    }

    public void onBindOrLoginErrorsByDelegate(CGError error){
        delegate.onBindOrLoginError(error);
    }

    public void onBindOrLoginWithConfirmBYDelegate(String curr){
        delegate.onBindOrLoginWithConfirm(curr);
    }

    /**
     * The delegate is called only when is_notify is true.
     */
    public void onBindSocialInfo(boolean is_notify,boolean status,JSONArray data) {
        if(is_notify){
            delegate.onBindSocialInfo(status,data);
        }
    }

    /**
     * 获取国家拨号代码
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void countryCallingCode(){
        countryCallingCodeOnListener(new CountryCallingCodeListener() {
            @Override
            public void onSuccess(List<CountryCallingCodeBean> beans) {
                if(CGAccount.delegate != null){
                    CGAccount.delegate.onCountryCallingCodeSuccess(beans);
                }
            }

            @Override
            public void onError(CGError error) {
                if(CGAccount.delegate != null){
                    CGAccount.delegate.onCountryCallingCodeError(error);
                }
            }
        });
    }

    /**
     * listener 获取国家拨号代码
     * @param listener
     */
    public void countryCallingCodeOnListener(final CountryCallingCodeListener listener){
        Map<String,String> params = new HashMap<>();
        params.put("method", "countryCallingCode");
        AccountApi.request(params, new AccountApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("countryCallingCode")
                        .eTag("countryCallingCode")
                        .currentState("success")
                        .logs("countryCallingCode success = "+data.toString())
                        .build());
                try {
                    // With a null listener, the response is only logged.
                    if(listener != null){
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<CountryCallingCodeBean>>(){}.getType();

                        // The list under "data" is read as text and parsed by Gson. A missing key
                        // is reported as FailedToParseAccountResponse.
                        String str = data.getString("data");
                        List<CountryCallingCodeBean> beans = gson.fromJson(str,type);
                        listener.onSuccess(beans);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(listener != null){
                        listener.onError(CGError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("countryCallingCode")
                        .eTag("countryCallingCode")
                        .currentState("success")
                        .logs("countryCallingCode onError = "+error.toString())
                        .build());
                if(listener != null){
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * 发送验证码
     * @param phone
     * @param phoneCode
     * @param type (0:未注册时用户发送 1:注册用户发送)
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void sendSmsCode(String phone, String phoneCode, String type){
        sendSmsCodeOnListener(phone, phoneCode, type, new SendSmsCodeListener() {
            @Override
            public void onSuccess(String deviceId) {
                if(CGAccount.delegate != null){
                    CGAccount.delegate.onSendSmsCodeSuccess(deviceId);
                }
            }

            @Override
            public void onError(CGError error) {
                if(CGAccount.delegate != null){
                    CGAccount.delegate.onSendSmsCodeError(error);
                }
            }
        });
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void sendSmsCodeOnListener(String phone, String phoneCode, String type, SendSmsCodeListener listener){
        presenter.sendSmsCode(phone, phoneCode, type, listener);
    }

    /**
     * Show user center if the user is logged in
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void showUserCenter() {
        if (this.isUserLoggedIn()) {
            WindowManager.getInstance().showUserCenter();
        } else {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("User is not logged in.")
                    .build());
        }
    }

    public boolean isPolicyEnable() {
        return policyEnable;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    /**
     * available types
     *
     * @param listener
     */
    @Deprecated
    public void getAvailableAccountTypes(final OnGetAccountTypesListener listener) {
        // The first successful fetch is cached in a static set and returned from then on without
        // another request.
        if (availableAccountTypes != null) {
            listener.onSuccess(availableAccountTypes);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("method", "retrieve_signin_methods");
            params.put("game_id", ContextUtils.getGameId());

            AccountApi.request(params, new AccountApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // A missing or non-array signin_methods throws JSONException and is
                        // reported as FailedToParseAccountResponse.
                        JSONArray data = response.getJSONArray("signin_methods");

                        if (data == null) {
                            listener.onError(CGError.FailedToParseAccountResponse);
                        } else {
                            availableAccountTypes = new HashSet<>();
                            for (int i = 0; i < data.length(); i++) {
                                // Names are lowercased before lookup. Unknown ones are logged and
                                // skipped.
                                String item = data.getString(i).toLowerCase();
                                CGAccountType accountType = CGAccountType.fromString(item);
                                if (accountType == null) {
                                    Log.w(LOG_TAG, "Unrecognized account type: " + item);
                                } else {
                                    // Social types are kept only when their social helper module
                                    // is enabled. Types from other groups are always kept.
                                    if (!accountType.getGroup().equals(CGAccountType.Group.Social) ||
                                            CGSdk.isModuleHelperEnabled("social", accountType.name().toLowerCase())) {
                                        availableAccountTypes.add(accountType);
                                    } else {
                                        Log.w(LOG_TAG, String.format("Social module %s not enabled.", accountType.name()));
                                    }
                                }
                            }
                            listener.onSuccess(availableAccountTypes);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        listener.onError(CGError.FailedToParseAccountResponse);
                    }
                }

                @Override
                public void onError(CGError error) {
                    listener.onError(error);
                }
            });
        }
    }

}

/*
 * Shows a survey page in a WebView and, once the page path reaches "/r/embed/sdk_token", runs two
 * loaders in turn: the first fetches a respondent token and API key from that URL, the second uses
 * them to fetch the respondent data. Each outcome ends in onFetchRespondentSuccess or
 * onFetchRespondentFailure, which pass the result to CGSurveyHelper.setSurveyCallback (null on
 * success) and finish the activity. isNomalClose records that one of those two paths ran, so
 * onDestroy reports a user-canceled error only when the activity closed some other way. The
 * progress dialog is shown at each page start and dismissed when the page finishes or the activity
 * is destroyed.
 */
package com.caltanix.sdk.marketing.survey;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltanix.sdk.marketing.survey.loaders.RespondentTaskLoader;
import com.caltanix.sdk.marketing.survey.loaders.RespondentTokenTaskLoader;
import com.caltanix.sdk.utils.ResourceUtils;
import com.surveymonkey.surveymonkeyandroidsdk.SMExceptionHandler;
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragmentListener;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMNetworkUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows a SurveyMonkey survey in a WebView and reports the result to {@link CGSurveyHelper}.
 */
public class SimpleFragmentActivity extends Activity implements SMFeedbackFragmentListener, SMExceptionHandler {

    /**
     * Each field holds the loader most recently built by its create method and is set back to null
     * once that loader's finished handler has run.
     */
    private RespondentTokenTaskLoader respondentTokenTaskLoader;
    private RespondentTaskLoader respondentTaskLoader;
    /**
     * Loader IDs for restartLoader. The token loader has to finish first, because the respondent
     * loader reads mToken and mMasheryApiKey, which only the token result sets.
     */
    private static final int RESPONDENT_TOKEN_LOADER_KEY = 1;
    private static final int RESPONDENT_LOADER_KEY = 2;

    public static final String TAG = "SimpleFragmentActivity";
    /**
     * Intent extra keys, written by startActivity and read back in onCreate.
     */
    public static final String COLLECTOR_HASH = "collectorHash";
    public static final String CUSTOM_PARAMS = "customVariables";
    /**
     * Set to true by both fetch callbacks before finish(). If it is still false in onDestroy, a
     * user-canceled error is sent to the helper instead.
     */
    private boolean isNomalClose = false;

    /**
     * Extras are added only when collectorHash is non-null. The custom variables travel as JSON
     * text and are parsed again in onCreate.
     */
    public static void startActivity(Activity activity, String collectorHash, JSONObject customVariables){
        Intent intent = new Intent(activity, SimpleFragmentActivity.class);
        if (collectorHash != null) {
            intent.putExtra(COLLECTOR_HASH, collectorHash);
            intent.putExtra(CUSTOM_PARAMS, customVariables.toString());
        }
        activity.startActivity(intent);
    }

    private String mCollectorHash;
    private JSONObject mCustomVariablesObj;
    private String mURL;
    private String mTokenURL;
    private String mToken;
    private String mMasheryApiKey;
    private SMError mError;

    private WebView mWebView;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this,"fragment_smfeedback"));
        mProgressDialog = ProgressDialog.show(this, null, ResourceUtils.getString(this,"sm_loading_status"));
        Intent intent = getIntent();
        mCollectorHash = intent.getStringExtra(COLLECTOR_HASH);
        try {
            // If parsing fails, the stack trace is printed and mCustomVariablesObj stays null when
            // it is passed to buildURL below.
            mCustomVariablesObj = new JSONObject(intent.getStringExtra(CUSTOM_PARAMS));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The survey URL is built once from the collector hash and the custom variables, and
        // loadSurveyPage opens it.
        mURL = SMNetworkUtils.buildURL(mCollectorHash, mCustomVariablesObj);
        loadSurveyPage();
    }

    @Override
    public void onFetchRespondentSuccess(JSONObject resp) {
        // A null error tells the helper the survey succeeded. The respondent data itself is not
        // passed on.
        CGSurveyHelper.getInstance().setSurveyCallback(null);
        isNomalClose = true;
        finish();
    }

    @Override
    public void onFetchRespondentFailure(SMError error) {
        CGSurveyHelper.getInstance().setSurveyCallback(error);
        isNomalClose = true;
        finish();
    }

    @Override
    public void onBackPressed() {

        // Pressing back counts as a user cancel and goes through the failure path. That sets
        // isNomalClose, so onDestroy does not report the cancel a second time.
        mError = SMError.sdkClientErrorFromCode(SMError.ErrorType.ERROR_CODE_USER_CANCELED, null);
        Log.d("SM_SDK_DEBUG", mError.getDescription());
        onFetchRespondentFailure(mError);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
        }
        // Covers any close that skipped both fetch callbacks. In that case the helper gets a
        // user-canceled error built the same way as the one in onBackPressed.
        if(!isNomalClose){
            mError = SMError.sdkClientErrorFromCode(SMError.ErrorType.ERROR_CODE_USER_CANCELED, null);
            Log.d("SM_SDK_DEBUG", mError.getDescription());
            CGSurveyHelper.getInstance().setSurveyCallback(mError);
        }
    }

    /**
     * Called from the LoaderManager callbacks in getToken. It reads mTokenURL, which onPageStarted
     * stores before it calls getToken.
     */
    public RespondentTokenTaskLoader onCreateRespondentTokenTaskLoader(int loaderId, Bundle bundle) {
        respondentTokenTaskLoader = new RespondentTokenTaskLoader(this, mTokenURL, this);
        return respondentTokenTaskLoader;
    }

    /**
     * Reads mToken and mMasheryApiKey, which onGetRespondentTokenTaskLoadFinished sets just before
     * it restarts this loader.
     */
    public RespondentTaskLoader onCreateRespondentTaskLoader(int loaderId, Bundle bundle) {
        respondentTaskLoader =  new RespondentTaskLoader(this, mToken, mMasheryApiKey, this);
        return  respondentTaskLoader;
    }

    public void onGetRespondentTokenTaskLoadFinished(Loader<JSONObject> loader, JSONObject response) {
        // A null response only clears the loader field. No error is reported and the activity
        // stays open.
        if (response != null) {
            try {
                mToken = response.getString("respondent_token");
                mMasheryApiKey = response.getString("mashery_api_key");
                // restartLoader replaces any earlier loader with this ID, so each new token result
                // starts a fresh respondent fetch.
                getLoaderManager().restartLoader(RESPONDENT_LOADER_KEY, null, new LoaderManager.LoaderCallbacks<JSONObject>() {

                    @Override
                    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                        return onCreateRespondentTaskLoader(id, args);
                    }

                    @Override
                    public void onLoadFinished(Loader<JSONObject> loader, JSONObject response) {
                        onGetRespondentTaskLoadFinished(loader, response);
                    }

                    @Override
                    public void onLoaderReset(Loader<JSONObject> loader) {}
                });

            } catch (JSONException e) {
                // If either "respondent_token" or "mashery_api_key" is missing, the result becomes
                // a token server error and goes through handleError.
                mError = SMError.sdkServerErrorFromCode(SMError.ErrorType.ERROR_CODE_TOKEN, e);
                Log.d("SM_SDK_DEBUG", mError.getDescription());
                handleError(mError);
            }
        }
        respondentTokenTaskLoader = null;
    }

    public void onGetRespondentTaskLoadFinished(Loader<JSONObject> loader, JSONObject response) {
        if (response != null) {
            try {
                // Only the "data" object is handed on. If that key is missing, a
                // retrieving-response error goes to handleError.
                JSONObject respondentData = response.getJSONObject("data");
                handleRespondent(respondentData);
            } catch (JSONException e) {
                mError = SMError.sdkServerErrorFromCode(SMError.ErrorType.ERROR_CODE_RETRIEVING_RESPONSE, e);
                Log.d("SM_SDK_DEBUG", mError.getDescription());
                handleError(mError);
            }
        }
        respondentTaskLoader = null;
    }

    /**
     * The success callback is called directly. The catch branch shows the end-of-survey overlay
     * instead of finishing the activity.
     */
    private void handleRespondent(JSONObject respondentData) {
        try {
            onFetchRespondentSuccess(respondentData);
        }
        catch (ClassCastException e) {
            Log.d("SM_SDK_DEBUG", "SMFeedbackFragmentListener has not been implemented");
            showEndOfSurveyOverlay();
        }
    }

    /**
     * Follows the same pattern as handleRespondent. In the catch branch a collector-closed code
     * picks the closed overlay, and every other code picks the ended overlay.
     */
    @Override
    public void handleError(SMError error) {
        try {
            onFetchRespondentFailure(error);
        }
        catch (ClassCastException e) {
            Log.d("SM_SDK_DEBUG", "SMFeedbackFragmentListener has not been implemented");
            if (error.getErrorCode() == SMError.ErrorType.ERROR_CODE_COLLECTOR_CLOSED.getValue()) {
                showSurveyClosedOverlay();
            } else {
                showEndOfSurveyOverlay();
            }
        }
    }

    /**
     * Hides the WebView and shows the ended view from the layout. Both views are looked up by
     * resource name through ResourceUtils.
     */
    private void showEndOfSurveyOverlay() {
         findViewById(ResourceUtils.getId(this,"sm_feedback_survey_ended")).setVisibility(View.VISIBLE);
         findViewById(ResourceUtils.getId(this,"sm_feedback_webview")).setVisibility(View.GONE);
    }

    private void showSurveyClosedOverlay() {
        findViewById(ResourceUtils.getId(this,"sm_feedback_survey_closed")).setVisibility(View.VISIBLE);
        findViewById(ResourceUtils.getId(this,"sm_feedback_webview")).setVisibility(View.GONE);
    }

    private void getToken() {
        getLoaderManager().restartLoader(RESPONDENT_TOKEN_LOADER_KEY, null, new LoaderManager.LoaderCallbacks<JSONObject>() {
            @Override
            public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                return onCreateRespondentTokenTaskLoader(id, args);
            }

            @Override
            public void onLoadFinished(Loader<JSONObject> loader, JSONObject response) {
                onGetRespondentTokenTaskLoadFinished(loader, response);
            }

            @Override
            public void onLoaderReset(Loader<JSONObject> loader) {

            }
        });
    }

    /**
     * Turns on JavaScript, script-opened windows, multiple-window support, file access and DOM
     * storage. It also sets UTF-8 as the default text encoding and uses normal caching.
     */
    private void initWebView(){
        mWebView = (WebView)findViewById(ResourceUtils.getId(this,"sm_feedback_webview"));
        final WebSettings webViewSettings = mWebView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setSupportMultipleWindows(true);
        webViewSettings.setDefaultTextEncodingName("utf-8");
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setCacheMode(WebSettings.LOAD_NORMAL);
    }

    private void loadSurveyPage(){
        initWebView();
        mWebView.setWebViewClient(webviewClient);
        mWebView.setWebViewClient(new SMWebviewClient());
        // Both overrides only call super, so alerts and titles behave as in a default
        // WebChromeClient.
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert( view,  url,  message, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view,title);
            }
        });
        // Starts the first page load. From here on, SMWebviewClient drives the progress dialog and
        // spots the token URL.
        mWebView.loadUrl(mURL);
    }

    private WebViewClient webviewClient = new WebViewClient() {

        /**
         * 拦截重定向
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    };

    /**
     * Toggles the progress dialog around each page load, turns the token URL into the loader
     * chain, and sends links outside the survey to other apps.
     */
    private class SMWebviewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Showing a dialog on a finishing or destroyed activity would fail, so the dialog is
            // shown only while the activity is live.
            if(!isFinishing() && !isDestroyed() && null != mProgressDialog) {
                mProgressDialog.show();
            }
            URL pageUrl = null;
            try {
                pageUrl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // A path starting with "/r/embed/sdk_token" marks the end of the survey. Loading
            // stops, the view is blanked, and this URL is used to fetch the respondent token. Only
            // the path is tested, not the query. A malformed URL leaves pageUrl null and loads
            // normally.
            if (pageUrl != null && pageUrl.getPath() != null && pageUrl.getPath().startsWith("/r/embed/sdk_token")) {
                view.stopLoading();
                view.loadUrl("about:blank");
                // Stored before getToken so that onCreateRespondentTokenTaskLoader can read it
                // when the loader is created.
                mTokenURL = url;
                getToken();
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(!isFinishing() && !isDestroyed() && null != mProgressDialog) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL without "surveymonkey.com/r/" opens in another app through ACTION_VIEW and is
            // not loaded here. If no app can handle it, the exception is printed and the link is
            // dropped. Survey URLs fall through to the default handling, which loads them in this
            // WebView.
            if(!url.contains("surveymonkey.com/r/")){
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}

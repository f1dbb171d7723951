/*
 * Records every ad-delegate callback as a colon-joined string so tests can wait for one exact
 * callback and check the order of all of them. `install` starts the game, makes this the delegate
 * and clears the record once AdMob reports ready. After that, each `await` idles the host until
 * the named string appears.
 */
package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;
import com.melsalia.puzzlehero.UnityHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's ad delegate in tests: every call it gets, as "name:arguments" with an error's code.
 */
public class AdDelegateRecorder implements CGAdDelegate {
    /**
     * A copy-on-write list, so tests can read or copy it while callbacks append to it.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    /** Starts the game, installs the SDK and makes this the ad delegate, once the ad service is ready. */
    public UnityHost install() throws InterruptedException {
        UnityHost unity = new UnityHost();
        unity.install("sandbox");
        CGAdvertising.getInstance().setDelegate(this);
        // Clearing only after the init callback leaves later assertions with just the calls their
        // own steps caused.
        await("inited:AdmobAd");
        calls.clear();
        return unity;
    }

    /** Waits for a call and gives all calls so far. */
    public List<String> await(String call) throws InterruptedException {
        // Returns the live list rather than a copy, so callbacks that arrive later also appear in
        // the result.
        UnityHost.idleUntil(() -> calls.contains(call));
        return calls;
    }

    private static String code(CGError error) {
        // A missing error becomes "-", giving for example "shouldShow:true:-".
        return error == null ? "-" : String.valueOf(error.getErrCode());
    }

    @Override
    public void onAdInited(CGAdvertising.CGAdvertisingType adType) {
        calls.add("inited:" + adType);
    }

    @Override
    public void onAdLoaded(CGAdvertising.CGAdvertisingDuty adFunction, String adUnitId) {
        calls.add("loaded:" + adFunction + ":" + adUnitId);
    }

    @Override
    public void onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty adFunction, String adUnitId, CGError error) {
        // An empty unit id leaves an empty field, as in "failedToLoad:RewardAd::3002".
        calls.add("failedToLoad:" + adFunction + ":" + adUnitId + ":" + code(error));
    }

    @Override
    public void onAdOpened(CGAdvertising.CGAdvertisingDuty adFunction, String adUnitId) {
        calls.add("opened:" + adFunction + ":" + adUnitId);
    }

    @Override
    public void onAdFailedToShow(CGAdvertising.CGAdvertisingDuty adFunction, String adUnitId, CGError error) {
        calls.add("failedToShow:" + adFunction + ":" + adUnitId + ":" + code(error));
    }

    @Override
    public void onAdClosed(CGAdvertising.CGAdvertisingDuty adFunction, String adUnitId) {
        calls.add("closed:" + adFunction + ":" + adUnitId);
    }

    @Override
    public void onAdClicked(CGAdvertising.CGAdvertisingDuty adFunction, String adUnitId) {
        calls.add("clicked:" + adFunction + ":" + adUnitId);
    }

    @Override
    public void onRewarded(String rewardType, int rewardAmount, String adUnitId) {
        calls.add("rewarded:" + rewardType + ":" + rewardAmount + ":" + adUnitId);
    }

    @Override
    public void onShouldShowDialog(boolean shouldShow, CGError error) {
        calls.add("shouldShow:" + shouldShow + ":" + code(error));
    }

    @Override
    public void onShowDialogFail(CGError error) {
        calls.add("dialogFail:" + code(error));
    }

    @Override
    public void onShowDialogSuccessful() {
        calls.add("dialogShown");
    }
}

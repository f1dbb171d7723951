package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * 广告回调接口
 */
public interface CGAdDelegate extends Proguard {


    /**
     * 初始化回调
     * @param adType 广告类型。本次回调针对的类型
     */
    void onAdInited(CGAdvertising.CGAdvertisingType adType );

    /**
     * 广告 加载 成功回调
     * @param adFunction 广告 调用 的 方法 AdFunction
     * @param adUnitId 广告 加载 ID
     */
    void onAdLoaded(CGAdvertising.CGAdvertisingDuty adFunction, String adUnitId);

    /**
     * 广告 加载 失败回调
     * @param adFunction 广告 调用 的 方法 AdFunction
     * @param adUnitId 广告 加载 ID
     * @param error Error Enum 错误
     */
    void onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty adFunction, String adUnitId, CGError error);

    /**
     * 广告 打开 回调
     * @param adFunction 广告 调用 的 方法 AdFunction
     * @param adUnitId 广告 加载 ID
     */
    void onAdOpened(CGAdvertising.CGAdvertisingDuty adFunction, String adUnitId);

    /**
     * 广告 展示 失败回调
     * @param adFunction 广告 调用 的 方法 AdFunction
     * @param adUnitId 广告 加载 ID
     * @param error Error Enum 错误
     */
    void onAdFailedToShow(CGAdvertising.CGAdvertisingDuty adFunction, String adUnitId, CGError error);

    /**
     * 广告 完成展示，关闭 效果回调
     * @param adFunction 广告 调用 的 方法 AdFunction
     * @param adUnitId 广告 加载 ID
     */
    void onAdClosed(CGAdvertising.CGAdvertisingDuty adFunction, String adUnitId);

    /**
     * 广告 被 点击效果回调
     * @param adFunction 广告 调用 的 方法 AdFunction
     * @param adUnitId 广告 加载 ID
     */
    void onAdClicked(CGAdvertising.CGAdvertisingDuty adFunction, String adUnitId);

    /**
     * 激励 返回，用户完成 激励视频
     * @param rewardType 激励的内容
     * @param rewardAmount 激励的数量
     * @param adUnitId 广告 加载 ID
     */
    void onRewarded(String rewardType, int rewardAmount, String adUnitId);

    /**
     * 是否需要 弹出 征询弹窗 回调
     * @param shouldShow 需要弹出为true，否则为false
     * @param error Error Enum 错误
     */
    void onShouldShowDialog(boolean shouldShow, CGError error);

    /**
     * 征询弹窗 展示 失败回调
     * @param error Error Enum 错误
     */
    void onShowDialogFail(CGError error);

    /**
     * 征询弹窗 展示 成功回调
     */
    void onShowDialogSuccessful();

}

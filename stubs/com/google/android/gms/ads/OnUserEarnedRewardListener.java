/* Stand-in for Google Mobile Ads' OnUserEarnedRewardListener (the ad service can't be had here); see FullScreenAdStandIn. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}

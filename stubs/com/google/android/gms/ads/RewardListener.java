// Stand-in for the Google Mobile Ads SDK: told when the viewer earns a rewarded ad's reward.
package com.google.android.gms.ads;

public interface RewardListener {
  void onUserEarnedReward(Object rewardItem);
}

// Stand-in for the Google Mobile Ads SDK: a rewarded ad that loads at once and is watched to the
// end. Only a test's own call may make the next ad load fail, be closed early or fail to show;
// the switch resets after that ad.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.RewardListener;

public class RewardedAd {
  public enum Outcome { WATCHED, LOAD_FAILS, CLOSED_EARLY, SHOW_FAILS }

  private static Outcome next = Outcome.WATCHED;
  private FullScreenContentCallback callback;

  /** For tests only: what the next rewarded ad does. */
  public static void setNextOutcome(Outcome outcome) {
    next = outcome;
  }

  public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
    if (next == Outcome.LOAD_FAILS) {
      next = Outcome.WATCHED;
      callback.onAdFailedToLoad(new LoadAdError());
      return;
    }
    // Loads succeed at once here; the SDK reports a load asynchronously.
    callback.onAdLoaded(new RewardedAd());
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  public void show(Activity activity, RewardListener listener) {
    Outcome outcome = next;
    if (outcome != Outcome.LOAD_FAILS) next = Outcome.WATCHED;
    if (outcome == Outcome.SHOW_FAILS) {
      if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError());
      return;
    }
    if (outcome != Outcome.CLOSED_EARLY) listener.onUserEarnedReward("reward");
    if (callback != null) callback.onAdDismissedFullScreenContent();
  }
}

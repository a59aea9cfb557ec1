// Stand-in for the Google Mobile Ads SDK: an app-open ad loads at once and is dismissed at once.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {
  private FullScreenContentCallback callback;

  public abstract static class AppOpenAdLoadCallback {
    public void onAdLoaded(AppOpenAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
  }

  public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
    // Succeeds at once and never fails, unlike the SDK, whose load is asynchronous and can fail.
    callback.onAdLoaded(new AppOpenAd());
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  public void show(Activity activity) {
    Log.i("AdsStandIn", "App-open ad shown");
    if (callback != null) callback.onAdDismissedFullScreenContent();
  }
}

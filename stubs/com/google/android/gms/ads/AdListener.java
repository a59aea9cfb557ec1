// Stand-in for the Google Mobile Ads SDK: what a banner reports about its load.
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdLoaded() {
  }

  public void onAdFailedToLoad(LoadAdError error) {
  }
}

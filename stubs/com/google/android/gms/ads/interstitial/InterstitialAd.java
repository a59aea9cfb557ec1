// Stand-in for the Google Mobile Ads SDK: the app only keeps a field of this type.
package com.google.android.gms.ads.interstitial;

public class InterstitialAd {
}

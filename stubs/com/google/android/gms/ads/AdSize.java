// Stand-in for the Google Mobile Ads SDK: a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
  private final int widthDp;
  private final int heightDp;

  private AdSize(int widthDp, int heightDp) {
    this.widthDp = widthDp;
    this.heightDp = heightDp;
  }

  /** An anchored adaptive banner is as wide as asked and 50 dp high. */
  public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
    // The SDK picks this height per device; here it never varies.
    return new AdSize(widthDp, 50);
  }

  public int getHeightInPixels(Context context) {
    return (int) (heightDp * context.getResources().getDisplayMetrics().density + 0.5f);
  }
}

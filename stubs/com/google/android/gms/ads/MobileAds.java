// Stand-in for the Google Mobile Ads SDK: initialisation finishes at once.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
  public interface InitializationListener {
    void onInitializationComplete(Object status);
  }

  private MobileAds() {
  }

  public static void initialize(Context context, InitializationListener listener) {
    // Calls the listener before returning; the SDK reports completion later.
    listener.onInitializationComplete("ready");
  }
}

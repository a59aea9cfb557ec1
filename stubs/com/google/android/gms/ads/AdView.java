// Stand-in for the Google Mobile Ads SDK: a banner view that loads at once and draws nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
  private AdListener listener;

  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdSize(AdSize size) {
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(AdRequest request) {
    // Reports loaded at once, unlike the SDK's asynchronous network load.
    if (listener != null) listener.onAdLoaded();
  }

  public void pause() {
  }

  public void resume() {
  }

  public void destroy() {
  }
}

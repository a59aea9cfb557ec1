package com.syvario.minominahoy;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app on Robolectric (`mvn -B -q test -Dtest=AppStart`) and prints what the screen holds.
 * This class only plays the device: it installs a WebView package and starts MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  /** The device has a WebView installed. */
  static void installWebView() {
    // Must run before MainActivity is built; AppTestBase.setUpDevice calls it first for every
    // test.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "124.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
  }

  @Test
  public void start() {
    installWebView();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Two seconds of main-looper time let the work the activity posts at launch run before
    // anything is printed; without it only the state right after setup shows.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

    WebView webView = activity.getBridge().getWebView();
    System.out.println("WebView URL: " + webView.getUrl());
    print(activity.getWindow().getDecorView());
  }

  /**
   * Depth-first walk that prints every non-empty text. A hidden view skips its whole subtree,
   * because isShown is false for children of a hidden parent.
   */
  private static void print(View view) {
    if (!view.isShown()) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("Text: " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}

package com.syvario.minominahoy;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test shadow that plays the page and the WebView engine: it keeps every script sent to the page
 * with its callback, so a test can answer them, and lets a test set the load progress.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
  final List<String> scripts = new ArrayList<>();
  /**
   * pendingScripts and pendingCallbacks are parallel: index i in one belongs to index i in the
   * other, so both are always added to and removed from together.
   */
  private final List<String> pendingScripts = new ArrayList<>();
  private final List<ValueCallback<String>> pendingCallbacks = new ArrayList<>();
  int progress = 0;

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    // scripts keeps every script sent. The pending lists hold only those with a callback that are
    // still unanswered.
    super.evaluateJavascript(script, callback);
    scripts.add(script);
    if (callback != null) {
      pendingScripts.add(script);
      pendingCallbacks.add(callback);
    }
  }

  @Implementation
  protected int getProgress() {
    // Tests set progress directly; it is 0 until they do.
    return progress;
  }

  /** Answers every waiting script that contains marker with the JSON value result. */
  int answer(String marker, String result) {
    int answered = 0;
    for (int i = 0; i < pendingScripts.size(); i++) {
      if (pendingScripts.get(i).contains(marker)) {
        ValueCallback<String> callback = pendingCallbacks.remove(i);
        // i-- keeps the loop on the element that shifted into the freed slot. Each script is
        // answered at most once.
        pendingScripts.remove(i--);
        callback.onReceiveValue(result);
        answered++;
      }
    }
    return answered;
  }

  boolean sent(String marker) {
    return scripts.stream().anyMatch(script -> script.contains(marker));
  }
}

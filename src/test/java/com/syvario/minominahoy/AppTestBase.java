/*
 * Gives each test a real MainActivity and helpers that act as the page and the user. setUpDevice
 * runs before every test: it installs a WebView package and stops animations. resetRewardedAd runs
 * after every test and puts the rewarded-ad outcome back, so one test's choice cannot reach the
 * next. Only start sets the activity field, so webView, page, shownText, tap and callPage all need
 * start first. Views are found by walking a window's decor view, and only shown views count.
 */
package com.syvario.minominahoy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.rewarded.RewardedAd;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** Starts the real MainActivity on Robolectric and plays the page for the tests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public abstract class AppTestBase {
  /**
   * The start page the app opens at launch. Section URLs in the tests are built by adding paths to
   * it, so the trailing slash is part of every comparison.
   */
  static final String ROOT = "https://salario.example/";
  /**
   * Substring of the welcome screen's polling script; PageWebView.answer picks the pending scripts
   * to answer by it.
   */
  static final String WELCOME_MARKER = "Elige el tipo de n";

  Application app;
  MainActivity activity;

  @Before
  public void setUpDevice() {
    AppStart.installWebView();
    app = RuntimeEnvironment.getApplication();
    // Animations off, as a device can set them: the logo's endless spin would otherwise move the clock.
    ValueAnimator.setDurationScale(0f);
  }

  @After
  public void resetRewardedAd() {
    // The outcome is set through a static call, so it outlives the test; WATCHED is put back after
    // tests that set CLOSED_EARLY or LOAD_FAILS.
    RewardedAd.setNextOutcome(RewardedAd.Outcome.WATCHED);
  }

  void grantNotifications() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  void start() {
    // Each call builds a new activity and replaces the field, so calling it twice in one test acts
    // as a second launch.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  WebView webView() {
    return activity.getBridge().getWebView();
  }

  PageWebView page() {
    // This is a PageWebView because of the @Config shadows on this class.
    return Shadow.extract(webView());
  }

  static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** The page reports "ready" until the welcome screen closes, then the next dialog appears. */
  void closeWelcome() {
    // Ten answers 250 ms apart, 2.5 s in all, cover the five ready answers in a row that the
    // welcome screen needs; the last 1200 ms let it close and show the next dialog.
    for (int i = 0; i < 10; i++) {
      idle(250);
      page().answer(WELCOME_MARKER, "\"ready\"");
    }
    idle(1200);
  }

  /** Calls a method of a JavaScript interface the app added, as the page would. */
  void callPage(String name, String method, Object... args) throws Exception {
    Object bridge = page().getJavascriptInterface(name);
    // The match is by name and parameter count only, so the first matching method getMethods
    // returns is called.
    for (Method candidate : bridge.getClass().getMethods()) {
      if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
        candidate.setAccessible(true);
        candidate.invoke(bridge, args);
        // Lets main-looper work posted by the call run before the test checks it.
        idle(10);
        return;
      }
    }
    throw new NoSuchMethodException(method);
  }

  TextView shownText(String text) {
    return find(activity.getWindow().getDecorView(), text);
  }

  static TextView find(View view, String text) {
    // A hidden view hides its whole subtree, so the search stops there; only the full text
    // matches, not part of it.
    if (!view.isShown()) return null;
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  static <T extends View> T first(View view, Class<T> type) {
    // Preorder, depth-first: a view is checked before its children, and shown state is not
    // checked.
    if (type.isInstance(view)) return type.cast(view);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = first(((ViewGroup) view).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }

  void tap(String text) {
    // A bottom bar label is not clickable itself; its tab is.
    TextView view = shownText(text);
    (view.isClickable() ? view : (View) view.getParent()).performClick();
    // If the text is not shown, shownText returns null and the tap throws.
    idle(10);
  }

  void tapInDialog(String text) {
    // A dialog has its own window, so it is searched from that window's decor view, not the
    // activity's.
    find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
    idle(10);
  }

  android.content.SharedPreferences prefs(String name) {
    return app.getSharedPreferences(name, Context.MODE_PRIVATE);
  }
}

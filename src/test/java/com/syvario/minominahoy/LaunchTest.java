/*
 * Checks what the app does from launch until the user can act. It covers the start URL, light
 * mode, inset padding, how the welcome screen closes or offers a retry, the app-open ad on every
 * third launch, the notification channels and the news topic, the scripts sent to site pages, and
 * the order the back button follows. Each test starts the activity itself and answers the welcome
 * scripts through PageWebView. Log messages are read from ShadowLog.
 */
package com.syvario.minominahoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LaunchTest extends AppTestBase {
  private boolean logged(String text) {
    // A line that only contains the text counts, so a check passes on part of a message.
    return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
  }

  @Test
  public void launchOpensTheSiteInLightModeWithInsetPadding() {
    start();
    assertEquals(ROOT, webView().getUrl());
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    assertFalse(webView().getSettings().isAlgorithmicDarkeningAllowed());

    FrameLayout content = activity.findViewById(android.R.id.content);
    // A 40 px status bar at the top and a 30 px navigation bar at the bottom must become the
    // content view's top and bottom padding.
    ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 40, 0, 0))
      .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 30))
      .build());
    assertEquals(40, content.getPaddingTop());
    assertEquals(30, content.getPaddingBottom());
  }

  @Test
  public void welcomeShowsLogoTitleAndMessageUntilThePageIsReady() {
    start();
    assertNotNull(shownText("Mi Nómina Hoy"));
    assertNotNull(shownText("Calcula tu nómina gratis"));
    // After 2.5 s the welcome message has moved on to its second text.
    idle(2500);
    assertNotNull(shownText("Calcula tu liquidación de contrato gratis"));
    closeWelcome();
    assertNull(shownText("Calcula tu liquidación de contrato gratis"));
    assertNull(shownText("Calcula tu nómina gratis"));
  }

  @Test
  public void welcomeNeedsFiveReadyAnswersInARow() {
    start();
    for (int i = 0; i < 10; i++) {
      idle(250);
      // Every fifth answer is "wait", so five "ready" in a row never come.
      page().answer(WELCOME_MARKER, i % 5 == 4 ? "\"wait\"" : "\"ready\"");
    }
    assertNotNull(shownText("Mi Nómina Hoy"));
    // Five ready answers after the last wait close the screen; the 300 ms after them let it close.
    for (int i = 0; i < 5; i++) {
      idle(250);
      page().answer(WELCOME_MARKER, "\"ready\"");
    }
    idle(300);
    assertNull(shownText("Mi Nómina Hoy"));
  }

  @Test
  public void welcomeOffersRetryAfterFifteenSecondsAndStartsOver() {
    start();
    // 15.1 s with no ready answer passes the fifteen-second limit, so the message and the retry
    // button show.
    idle(15100);
    assertNotNull(shownText("No pudimos terminar de cargar. Revisa tu conexión."));
    int reloads = page().getReloadInvocations();
    tap("Reintentar");
    // Retry reloads once and brings back the welcome message, so closeWelcome works the same way
    // again.
    assertEquals(reloads + 1, page().getReloadInvocations());
    assertNull(shownText("Reintentar"));
    assertNotNull(shownText("Calcula tu nómina gratis"));
    closeWelcome();
    assertNull(shownText("Calcula tu nómina gratis"));
  }

  @Test
  public void welcomeClosesAtFifteenSecondsWhenMostOfThePageHasLoaded() {
    start();
    // With progress at 70, the time limit closes the welcome screen instead of offering a retry.
    page().progress = 70;
    idle(15100);
    assertNull(shownText("Reintentar"));
    assertNull(shownText("Mi Nómina Hoy"));
  }

  @Test
  public void appOpenAdShowsOnEveryThirdLaunchOnly() {
    // The stored count of 2 becomes 3 at this launch and the ad shows; the next launch makes it 4
    // and shows no ad.
    prefs("mnh_ad_experience").edit().putInt("launch_count", 2).commit();
    start();
    assertEquals(3, prefs("mnh_ad_experience").getInt("launch_count", 0));
    assertTrue(logged("App-open ad shown"));

    // Clearing the log keeps the first launch's message from passing the second check.
    ShadowLog.clear();
    start();
    assertEquals(4, prefs("mnh_ad_experience").getInt("launch_count", 0));
    assertFalse(logged("App-open ad shown"));
  }

  @Test
  public void launchCreatesTheThreeNotificationChannels() {
    start();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    assertEquals("[mnh_daily_shifts, mnh_downloads, mnh_updates]", shadowOf(manager).getNotificationChannels()
      .stream().map(NotificationChannel::getId).sorted().collect(Collectors.toList()).toString());
  }

  @Test
  public void newsTopicIsSubscribedOnlyWithPermission() {
    start();
    assertFalse(logged("Suscripcion confirmada: mnh_novedades"));
    // The first launch, without the permission, logs no subscription; a launch after the grant
    // does.
    grantNotifications();
    start();
    assertTrue(logged("Suscripcion confirmada: mnh_novedades"));
  }

  @Test
  public void sitePagesGetTheirPresentationScriptsEveryTick() {
    start();
    // One 250 ms tick is enough for all four presentation scripts to be sent to a site page.
    idle(250);
    assertTrue(page().sent("mnh-android-hide-site-header"));
    assertTrue(page().sent("mnh-app-compact-css"));
    assertTrue(page().sent("__mnhTransitionBound"));
    assertTrue(page().sent("__mnhLiquidationBound"));

    webView().loadUrl("https://otro.example/");
    // Clearing after loading the foreign URL means only scripts sent for that page count.
    page().scripts.clear();
    idle(600);
    assertFalse(page().sent("mnh-android-hide-site-header"));
  }

  @Test
  public void backClosesOverlayThenHistoryThenReturnsHomeThenLeaves() throws Exception {
    start();
    closeWelcome();
    callPage("MnhLoading", "show", 1L, "Vigilantes");
    assertNotNull(shownText("Cargando calculadora..."));
    page().setCanGoBack(true);
    // A single back press both closes the overlay and calls goBack once, since history can go
    // back.
    activity.onBackPressed();
    assertNull(shownText("Cargando calculadora..."));
    assertEquals(1, page().getGoBackInvocations());

    page().setCanGoBack(false);
    tap("Videos");
    // With no history, back from a section goes home to ROOT and keeps the activity; back again
    // from home finishes it.
    activity.onBackPressed();
    assertEquals(ROOT, webView().getUrl());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}

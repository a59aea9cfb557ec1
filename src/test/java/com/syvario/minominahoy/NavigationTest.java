package com.syvario.minominahoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Checks the bottom bar, the ad banner slot, the calculator loading overlay and pull-to-refresh. A
 * tab is tapped by its label and judged by the URL and by its label's color and bold style. The
 * overlay and pull tests first close the welcome screen, as a user would.
 */
public class NavigationTest extends AppTestBase {
  /**
   * Label color of the selected tab; unselected labels are rgb(100, 116, 139).
   */
  private static final int BLUE = Color.rgb(37, 99, 235);

  private void assertSelected(String label, boolean selected) {
    TextView view = shownText(label);
    assertEquals(selected ? BLUE : Color.rgb(100, 116, 139), view.getCurrentTextColor());
    // A label counts as bold only if it has a typeface and that typeface's style is exactly BOLD.
    assertEquals(selected, view.getTypeface() != null && view.getTypeface().getStyle() == Typeface.BOLD);
  }

  @Test
  public void bottomBarOpensEachSectionAndMarksTheSelectedTab() {
    start();
    closeWelcome();
    tap("Liquidación");
    assertEquals(ROOT + "liquidaciones/", webView().getUrl());
    assertSelected("Liquidación", true);
    assertSelected("Inicio", false);

    tap("Videos");
    assertEquals(ROOT + "videos/", webView().getUrl());
    assertSelected("Videos", true);

    tap("Soporte");
    // Support opens an external link with ACTION_VIEW and does not change the selected tab.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertTrue(intent.getDataString().contains("instagram.com"));
    assertSelected("Videos", true);

    tap("Apoyo");
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    ShadowDialog.getLatestDialog().dismiss();

    // Going home also shows the calculator loading overlay.
    tap("Inicio");
    assertEquals(ROOT, webView().getUrl());
    assertSelected("Inicio", true);
    assertNotNull(shownText("Cargando calculadora..."));
  }

  @Test
  public void adsStartAfterConsentWithTheBannerInItsSlot() {
    start();
    // The placeholder text is gone and an AdView sits in the content tree.
    assertNull(shownText("Espacio publicitario"));
    assertNotNull(first(activity.findViewById(android.R.id.content), AdView.class));

    ((View) shownText("Soporte").getParent()).performLongClick();
    assertEquals("No hay preferencias publicitarias que modificar en este momento.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void calculatorOverlayClosesWhenTheCalculatorPageIsReady() throws Exception {
    start();
    closeWelcome();
    callPage("MnhLoading", "show", 1L, "Vigilantes");
    assertNotNull(shownText("Cargando calculadora..."));
    // The page's value is a JSON string that holds an array, so it is quoted again: the callback
    // gets the JavaScript result encoded as JSON. Five such answers 250 ms apart close the
    // overlay.
    String ready = JSONObject.quote("[2,true,true,\"" + ROOT + "vigilantes/\",true]");
    for (int i = 0; i < 5; i++) {
      idle(250);
      page().answer("Calculadora de N", ready);
    }
    assertNull(shownText("Cargando calculadora..."));
  }

  @Test
  public void calculatorOverlayStopsAfterItsLimitAndOnlyForSitePages() throws Exception {
    start();
    closeWelcome();
    callPage("MnhLoading", "show", 1L, "Vigilantes");
    // At 3.4 s the overlay still shows; by 3.6 s its time limit has closed it.
    idle(3400);
    assertNotNull(shownText("Cargando calculadora..."));
    idle(200);
    assertNull(shownText("Cargando calculadora..."));

    webView().loadUrl("https://otro.example/");
    // After the WebView loads a foreign URL, show does nothing.
    callPage("MnhLoading", "show", 1L, "Vigilantes");
    assertNull(shownText("Cargando calculadora..."));
  }

  /** Drags the page down by dp; returns whether the release hint showed. No touch is consumed. */
  private boolean pull(float dp) {
    // dp times screen density gives pixels, so the pull is the same length on any density.
    float px = dp * activity.getResources().getDisplayMetrics().density;
    long now = SystemClock.uptimeMillis();
    // Every event must return false: the app watches the gesture while the page still gets the
    // touch.
    assertFalse(webView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0)));
    assertFalse(webView().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 50 + px, 0)));
    // The hint is read between move and up, while the finger is still down.
    boolean releaseHint = shownText("↻ Suelta para actualizar") != null;
    assertFalse(webView().dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 50 + px, 0)));
    return releaseHint;
  }

  @Test
  public void pullingDownAtTheTopReloadsBehindTheOverlay() {
    start();
    closeWelcome();
    // 120 dp shows the release hint and reloads; 80 dp in the next test does neither, so the
    // threshold lies between them.
    assertTrue(pull(120));
    assertEquals(1, page().getReloadInvocations());
    assertNotNull(shownText("Preparando contenido · 5%"));
  }

  @Test
  public void aShortPullDoesNotReload() {
    start();
    closeWelcome();
    assertFalse(pull(80));
    assertEquals(0, page().getReloadInvocations());
  }
}

/*
 * Robolectric tests of the support flow: watching the rewarded ad from the support dialog shows a
 * VIP crown and a 24-hour thanks toast, the dialog can also donate or close, and ad failures give
 * toasts instead of the crown. Tests pick the next ad's outcome on the stub RewardedAd before the
 * tap that uses it, seed the crown's expiry in preferences, and call the liquidation page's reward
 * gate.
 */
package com.syvario.minominahoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SupportTest extends AppTestBase {
  private static final String WATCH = "Ver anuncio y obtener corona (24 h)";

  @Test
  public void watchingTheSupportAdGrantsTheCrown() {
    start();
    closeWelcome();
    assertNull(shownText("♛ VIP"));
    tap("Apoyo");
    tapInDialog(WATCH);
    assertNotNull(shownText("♛ VIP"));
    assertEquals("¡Gracias! Tu corona dorada estará activa durante 24 horas.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void supportDialogDonatesOrCloses() {
    start();
    tap("Apoyo");
    tapInDialog("Donar por llave Bre-B");
    assertEquals(ROOT + "donar/", webView().getUrl());
    tap("Apoyo");
    tapInDialog("Ahora no");
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(ROOT + "donar/", webView().getUrl());
  }

  @Test
  public void supportAdThatIsNotReadyOrFailsToShowSaysSo() {
    start();
    RewardedAd.setNextOutcome(RewardedAd.Outcome.SHOW_FAILS);
    tap("Apoyo");
    tapInDialog(WATCH);
    assertEquals("No se pudo mostrar el anuncio.", ShadowToast.getTextOfLatestToast());
    assertNull(shownText("♛ VIP"));

    // The stub's load fails once and then resets to watched, and the not-available toast is
    // expected only after the second attempt.
    RewardedAd.setNextOutcome(RewardedAd.Outcome.LOAD_FAILS);
    tap("Apoyo");
    tapInDialog(WATCH);
    tap("Apoyo");
    tapInDialog(WATCH);
    assertEquals("El anuncio todavía no está disponible. Inténtalo más tarde.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void crownShowsNameAndTimeLeftAndHidesWhenExpired() {
    prefs("mnh_user_profile").edit().putString("display_name", "Ana").commit();
    // The expiry is 90 × 60000 + 30000 ms ahead, so 90 min 30 s; the spare half minute keeps the
    // toast at 1 h 30 min while a few milliseconds pass.
    prefs("mnh_ad_experience").edit()
      .putLong("support_crown_expires_at", System.currentTimeMillis() + 90 * 60000L + 30000L).commit();
    start();
    tap("♛ Ana");
    assertEquals("Corona de apoyo: 1 h 30 min restantes.", ShadowToast.getTextOfLatestToast());

    prefs("mnh_ad_experience").edit().putLong("support_crown_expires_at", System.currentTimeMillis() - 1).commit();
    // The expiry is now in the past, and idling 60000 ms before the check gives the app time to
    // hide the crown.
    idle(60000);
    assertNull(shownText("♛ Ana"));
  }

  @Test
  public void liquidationResultUnlocksAfterTheRewardedAd() throws Exception {
    start();
    tap("Liquidación");
    callPage("MnhLiquidationReward", "showLiquidationReward");
    assertTrue(page().sent("'mnh-liquidation-reward',{detail:{unlocked:true}}"));
    assertNotNull(shownText("♛ VIP"));
  }

  @Test
  public void liquidationGateIgnoresOtherPagesAndStaysLockedWhenTheAdIsClosedEarly() throws Exception {
    start();
    // Before the liquidation page is opened, the same call sends no unlock event at all.
    callPage("MnhLiquidationReward", "showLiquidationReward");
    assertFalse(page().sent("{detail:{unlocked:"));

    tap("Liquidación");
    // Closed early, the stub dismisses without granting the reward, so the page is told
    // unlocked:false and no crown appears.
    RewardedAd.setNextOutcome(RewardedAd.Outcome.CLOSED_EARLY);
    callPage("MnhLiquidationReward", "showLiquidationReward");
    assertTrue(page().sent("{detail:{unlocked:false}}"));
    assertNull(shownText("♛ VIP"));
  }
}

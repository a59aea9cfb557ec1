/*
 * Checks saving a payslip image that the page sends as base64. It covers the rewarded-ad gate, the
 * MediaStore row and its bytes, the notification, name cleanup, refusals, and the result message
 * sent back to the page. Each save goes through MnhDownloadAds.savePng by callPage, and the result
 * comes back as a script that PageWebView.sent finds. rows reads what was stored through the
 * content resolver.
 */
package com.syvario.minominahoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.android.gms.ads.rewarded.RewardedAd;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PayslipTest extends AppTestBase {
  /**
   * Small byte array used as the image content; the saved file must hold exactly these bytes.
   */
  private static final byte[] PNG = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13};
  /**
   * Parts of the result event script; the detail text tells a success from a failure.
   */
  private static final String SAVED = "mnh-png-result',{detail:\"Imagen guardada correctamente.\"}";
  private static final String FAILED = "mnh-png-result',{detail:\"No se pudo guardar la imagen.\"}";

  private void save(String base64, String name) throws Exception {
    // Clearing first means sent() sees only this save's scripts.
    page().scripts.clear();
    callPage("MnhDownloadAds", "savePng", base64, name);
  }

  /** The saved images as MediaStore rows: display name, relative path, mime type, pending flag, id. */
  private List<String[]> rows() {
    List<String[]> rows = new ArrayList<>();
    try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
      new String[]{"_display_name", "relative_path", "mime_type", "is_pending", "_id"}, null, null, "_id")) {
      while (cursor.moveToNext()) {
        rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)});
      }
    }
    return rows;
  }

  private String savedName(int index) {
    return rows().get(index)[0];
  }

  @Test
  public void payslipIsSavedToPicturesWithANotificationAfterTheRewardedAd() throws Exception {
    grantNotifications();
    start();
    save(Base64.encodeToString(PNG, Base64.NO_WRAP), "recibo enero");

    assertTrue(page().sent(SAVED));
    String[] row = rows().get(0);
    // The space becomes a dash, and a numeric suffix plus .png is added.
    assertTrue(row[0].matches("recibo-enero-\\d+\\.png"));
    assertTrue(row[1].startsWith("Pictures/Mi Nomina Hoy"));
    assertEquals("image/png", row[2]);
    // is_pending of 0 shows the insert was finished.
    assertEquals("0", row[3]);
    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(row[4]));
    try (InputStream in = app.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(PNG, in.readAllBytes());
    }
    Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("Desprendible descargado", shadowOf(notification).getContentTitle().toString());
    assertNotNull(shownText("♛ VIP"));
  }

  @Test
  public void beforeAndroid10TheNotificationOpensTheImageThroughAContentAddress() throws Exception {
    grantNotifications();
    start();
    // SDK_INT is changed only around the save, and finally puts 35 back even if the save throws.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try {
      save(Base64.encodeToString(PNG, Base64.NO_WRAP), "recibo");
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
    assertTrue(page().sent(SAVED));
    Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    Uri uri = shadowOf(notification.contentIntent).getSavedIntent().getData();
    // The notification opens a content: URI that the resolver can read back to the same bytes.
    assertEquals("content", uri.getScheme());
    try (InputStream in = app.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(PNG, in.readAllBytes());
    }
  }

  @Test
  public void badOrOversizedDataIsRefused() throws Exception {
    start();
    save(Base64.encodeToString("no es una imagen".getBytes(), Base64.NO_WRAP), "recibo");
    assertTrue(page().sent(FAILED));

    // 24,000,001 characters of 'A' make an input the app refuses for its size.
    char[] huge = new char[24000001];
    java.util.Arrays.fill(huge, 'A');
    save(new String(huge), "recibo");
    assertTrue(page().sent(FAILED));
    // Neither refusal leaves a row.
    assertTrue(rows().isEmpty());
  }

  @Test
  public void fileNamesAreMadeSafeAndShort() throws Exception {
    start();
    String base64 = Base64.encodeToString(PNG, Base64.NO_WRAP);
    save(base64, "mi recibo/../ñ" + "x".repeat(100));
    save(base64, "");
    // Worked example: in "mi recibo/../ñ" the space, the five characters "/../ñ" and nothing else
    // become dashes, giving "mi-recibo-----". The run of x is cut to 66, so 9 + 5 + 66 = 80
    // characters come before the suffix. An empty name falls back to mi-nomina-hoy.
    assertTrue(savedName(0).matches("mi-recibo----" + "-" + "x".repeat(66) + "-\\d+\\.png"));
    assertTrue(savedName(1).matches("mi-nomina-hoy-\\d+\\.png"));
  }

  @Test
  public void pagesOutsideTheSiteCannotSave() throws Exception {
    start();
    webView().loadUrl("https://otro.example/");
    save(Base64.encodeToString(PNG, Base64.NO_WRAP), "recibo");
    // A page outside the site gets no result event at all.
    assertFalse(page().sent("mnh-png-result"));
    assertTrue(rows().isEmpty());
  }

  @Test
  public void anAdClosedEarlyCancelsAndNoReadyAdSavesAtOnceWithAToast() throws Exception {
    start();
    String base64 = Base64.encodeToString(PNG, Base64.NO_WRAP);
    // An ad closed early cancels and tells the page. A failed ad load saves at once, so the two
    // saves below give two rows and a toast.
    RewardedAd.setNextOutcome(RewardedAd.Outcome.CLOSED_EARLY);
    save(base64, "recibo");
    assertTrue(page().sent("Anuncio cancelado. No se descargó el desprendible."));
    assertTrue(rows().isEmpty());

    RewardedAd.setNextOutcome(RewardedAd.Outcome.LOAD_FAILS);
    save(base64, "recibo");
    save(base64, "recibo");
    assertEquals(2, rows().size());
    assertEquals("Desprendible guardado en Imágenes / Mi Nomina Hoy", ShadowToast.getTextOfLatestToast());
  }
}

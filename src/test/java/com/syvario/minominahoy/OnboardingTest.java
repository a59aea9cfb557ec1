package com.syvario.minominahoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Checks first-run onboarding: a name dialog, then the page's prompt for a payroll type, then a
 * notification explanation that asks for the permission once. Tests write the mnh_user_profile and
 * mnh_notifications preferences before start to skip steps, and read them afterwards to check what
 * the app saved.
 */
public class OnboardingTest extends AppTestBase {
  private AlertDialog nameDialog() {
    // Asserts that the newest alert dialog is the name dialog before returning it.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("¡Bienvenido a Mi Nómina Hoy!", shadowOf(dialog).getTitle().toString());
    return dialog;
  }

  private static void submit(AlertDialog dialog, EditText name, String text) {
    name.setText(text);
    // The positive button runs the dialog's own handler, which keeps the dialog open on bad input.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(10);
  }

  @Test
  public void firstRunAsksForANameThenForThePayrollType() throws Exception {
    start();
    closeWelcome();
    AlertDialog dialog = nameDialog();
    EditText name = first(dialog.getWindow().getDecorView(), EditText.class);
    // Videos is tapped first so the test can see that saving the name takes the WebView back to
    // ROOT.
    tap("Videos");
    // Outer spaces are trimmed and inner runs collapse to one: "  Ana   María " is saved as "Ana
    // María".
    submit(dialog, name, "  Ana   María ");
    assertFalse(dialog.isShowing());
    assertEquals("Ana María", prefs("mnh_user_profile").getString("display_name", ""));
    assertEquals(ROOT, webView().getUrl());
    idle(250);
    // The prompt for the payroll type reaches the page as a script.
    assertTrue(page().sent("Ahora escoge tu tipo de nómina"));

    callPage("MnhOnboarding", "selected", "vigilantes");
    assertTrue(prefs("mnh_user_profile").getBoolean("completed", false));
  }

  @Test
  public void emptyNamesAndUnexpectedTypesChangeNothing() throws Exception {
    start();
    // A type chosen before the name, and the unknown type gerentes later, both leave completed
    // false.
    callPage("MnhOnboarding", "selected", "vigilantes");
    closeWelcome();
    AlertDialog dialog = nameDialog();
    EditText name = first(dialog.getWindow().getDecorView(), EditText.class);
    // Blank input puts an error on the field and keeps the dialog open.
    submit(dialog, name, "   ");
    assertEquals("Escribe cómo quieres que te llamemos", name.getError().toString());
    assertTrue(dialog.isShowing());

    submit(dialog, name, "Ana");
    callPage("MnhOnboarding", "selected", "gerentes");
    assertFalse(prefs("mnh_user_profile").getBoolean("completed", false));
  }

  @Test
  public void notificationExplanationAsksOnceAndAGrantArmsRemindersAndNews() {
    // Onboarding is already done and a type is saved, so the launch goes straight to the
    // notification explanation.
    prefs("mnh_user_profile").edit().putBoolean("completed", true).commit();
    prefs("mnh_notifications").edit().putString("payroll_type", "operativos").commit();
    start();
    closeWelcome();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("¡Mantente al día con Mi Nómina Hoy!", shadowOf(dialog).getTitle().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(100);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

    grantNotifications();
    // The shadow grant makes later permission checks pass; the result callback then arms the
    // reminder alarm and subscribes to news.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[]{PackageManager.PERMISSION_GRANTED});
    assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("Suscripcion confirmada: mnh_novedades")));

    // The reset drops the first launch's dialog, so the null check proves the second launch, after
    // one request, shows no explanation.
    ShadowAlertDialog.reset();
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    start();
    closeWelcome();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}

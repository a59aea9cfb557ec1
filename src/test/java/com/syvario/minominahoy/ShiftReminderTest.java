package com.syvario.minominahoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Checks the daily shift reminder: which payroll types get it, firing at 18:00 in America/Bogota
 * and re-arming, boot and package updates, missing permission, and the type the page reports. The
 * type lives in mnh_notifications and is written by the tests or by the page's answer.
 * ShiftReminderReceiver.scheduleForSavedType and onReceive read it and then set or clear a single
 * alarm.
 */
public class ShiftReminderTest extends AppTestBase {
  private static final ZoneId BOGOTA = ZoneId.of("America/Bogota");

  private ShadowAlarmManager alarms() {
    return shadowOf(app.getSystemService(AlarmManager.class));
  }

  private List<Notification> notifications() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  private void payrollType(String type) {
    prefs("mnh_notifications").edit().putString("payroll_type", type).commit();
  }

  private static long sixPm(LocalDate day) {
    // 18:00 of the given day in Bogotá as epoch milliseconds, the exact trigger the alarm must
    // have.
    return day.atTime(18, 0).atZone(BOGOTA).toInstant().toEpochMilli();
  }

  @Test
  public void shiftTypesGetADailyReminderAtSixInBogotaThatRearmsItself() {
    grantNotifications();
    payrollType("vigilantes");
    start();
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
    ZonedDateTime at = Instant.ofEpochMilli(alarm.getTriggerAtMs()).atZone(BOGOTA);
    assertEquals(18, at.getHour());
    assertEquals(0, at.getMinute());
    // The trigger is within the next 24 hours, with one second of slack for time spent in the
    // test.
    assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() - 1000);
    assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 24 * 3600000L);

    alarms().fireAlarm(alarm);
    idle(10);
    assertEquals("¡No olvides registrar tu turno de hoy!", shadowOf(notifications().get(0)).getContentTitle().toString());
    // Firing posts the reminder and leaves exactly one alarm, the re-armed one.
    assertEquals(1, alarms().getScheduledAlarms().size());
  }

  @Test
  @Config(instrumentedPackages = "com.syvario.minominahoy")
  public void theReminderMovesToTomorrowAtOrAfterSix() {
    // Here the app reads the host's clock, which the test sets; the calendar day is today's.
    grantNotifications();
    payrollType("operativos");
    // One millisecond before six keeps today's six; exactly six moves the alarm to tomorrow.
    long today = sixPm(LocalDate.now(BOGOTA));
    SystemClock.setCurrentTimeMillis(today - 1);
    ShiftReminderReceiver.scheduleForSavedType(app);
    assertEquals(today, alarms().peekNextScheduledAlarm().getTriggerAtMs());

    SystemClock.setCurrentTimeMillis(today);
    ShiftReminderReceiver.scheduleForSavedType(app);
    assertEquals(sixPm(LocalDate.now(BOGOTA).plusDays(1)), alarms().peekNextScheduledAlarm().getTriggerAtMs());
    // Scheduling again replaces the alarm rather than adding one.
    assertEquals(1, alarms().getScheduledAlarms().size());
  }

  @Test
  public void otherTypesOrNoPermissionClearTheReminder() {
    grantNotifications();
    payrollType("por-dias");
    // Each block schedules for por-dias and then checks that a later call leaves no alarm: first
    // after switching to administrativos, then after denying the permission.
    ShiftReminderReceiver.scheduleForSavedType(app);
    payrollType("administrativos");
    ShiftReminderReceiver.scheduleForSavedType(app);
    assertNull(alarms().peekNextScheduledAlarm());

    payrollType("por-dias");
    ShiftReminderReceiver.scheduleForSavedType(app);
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ShiftReminderReceiver.scheduleForSavedType(app);
    assertNull(alarms().peekNextScheduledAlarm());

    grantNotifications();
    payrollType("administrativos");
    // A fired reminder for a type without reminders posts nothing and arms nothing.
    new ShiftReminderReceiver().onReceive(app, new Intent("com.syvario.minominahoy.SHIFT_REMINDER"));
    assertTrue(notifications().isEmpty());
    assertNull(alarms().peekNextScheduledAlarm());
  }

  @Test
  public void bootAndAppUpdateRearmTheReminder() {
    grantNotifications();
    payrollType("vigilantes");
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle(10);
    assertEquals(1, alarms().getScheduledAlarms().size());

    // getNextScheduledAlarm removes the alarm, so the one alarm counted after the update comes
    // from re-arming, not from the boot.
    alarms().getNextScheduledAlarm();
    app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    idle(10);
    assertEquals(1, alarms().getScheduledAlarms().size());
  }

  @Test
  public void launchCancelsTheOldTwoMinuteTestAlarm() {
    // Sets an alarm with request code 1801 and the test action; after launch no alarm is left.
    PendingIntent test = PendingIntent.getBroadcast(app, 1801,
      new Intent(app, ShiftReminderReceiver.class).setAction("com.syvario.minominahoy.SHIFT_REMINDER_TEST"),
      PendingIntent.FLAG_IMMUTABLE);
    app.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 120000L, test);
    start();
    assertNull(alarms().peekNextScheduledAlarm());
  }

  @Test
  public void thePagesPayrollTypeBecomesTheReminderType() {
    grantNotifications();
    start();
    idle(2000);
    // After 2 s the app has asked the page for its stored type. gerentes is not saved; por-dias is
    // saved and arms one alarm.
    page().answer("mnh_tipo_preferido", "\"gerentes\"");
    assertEquals("", prefs("mnh_notifications").getString("payroll_type", ""));
    idle(2000);
    page().answer("mnh_tipo_preferido", "\"por-dias\"");
    assertEquals("por-dias", prefs("mnh_notifications").getString("payroll_type", ""));
    assertEquals(1, alarms().getScheduledAlarms().size());
  }
}

/*
 * Posts a daily reminder notification at 18:00 Bogota time, but only when the saved payroll type
 * is one of three shift-based values. scheduleForSavedType cancels any pending reminder alarm and
 * then arms one single-shot alarm. onReceive re-arms it each time it fires, and again after boot
 * or a package update. Both paths read "payroll_type" from the "mnh_notifications" preferences. No
 * alarm is set for other types, or when notification permission is missing on Android 13 and
 * later. cancelTwoMinuteTest removes a separate test alarm, if one exists, that uses another
 * request code and action.
 */
package com.syvario.minominahoy;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.TimeZone;

public class ShiftReminderReceiver extends BroadcastReceiver {
    private static final String ACTION = "com.syvario.minominahoy.SHIFT_REMINDER";
    private static final String PREFS = "mnh_notifications";
    private static final String CHANNEL = "mnh_daily_shifts";
    /**
     * Serves both as the alarm PendingIntent request code and as the notification id, so a new
     * reminder replaces one that is still showing.
     */
    private static final int REQUEST_CODE = 1800;

    /**
     * The same request code, target and action yield a matching PendingIntent on every call, which
     * lets cancel remove an alarm set earlier.
     */
    private static PendingIntent pending(Context context) {
        Intent intent = new Intent(context, ShiftReminderReceiver.class).setAction(ACTION);
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    public static void scheduleForSavedType(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        PendingIntent pendingIntent = pending(appContext);
        // Cancelling before the checks means every early return below leaves no alarm behind.
        alarmManager.cancel(pendingIntent);

        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String payrollType = prefs.getString("payroll_type", "");
        // A missing preference defaults to an empty string, which counts as not a shift type.
        boolean shiftPayrollType = "vigilantes".equals(payrollType)
            || "operativos".equals(payrollType)
            || "por-dias".equals(payrollType);

        if (!shiftPayrollType || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        // Next 18:00 in Bogota time; tomorrow if that moment has already passed
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("America/Bogota"));
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // At 17:59 Bogota time the alarm is today at 18:00, while at 18:00 exactly or later it
        // moves to 18:00 tomorrow.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        // The alarm fires once and may run while the device is idle, so each delivery must
        // schedule the next one.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    public static void cancelTwoMinuteTest(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        // FLAG_NO_CREATE returns null when no matching test PendingIntent exists, so nothing is
        // created only to be cancelled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            appContext,
            REQUEST_CODE + 1,
            new Intent(appContext, ShiftReminderReceiver.class).setAction(ACTION + "_TEST"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE
        );
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself makes a later FLAG_NO_CREATE lookup return null.
            pendingIntent.cancel();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Reboot clears alarms, so these events only re-arm the reminder and post nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            scheduleForSavedType(context);
            return;
        }
        if (!ACTION.equals(action)) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String payrollType = prefs.getString("payroll_type", "");
        boolean shiftPayrollType = "vigilantes".equals(payrollType)
            || "operativos".equals(payrollType)
            || "por-dias".equals(payrollType);
        // The type may have changed since the alarm was set; rescheduling then cancels without
        // re-arming.
        if (!shiftPayrollType) {
            scheduleForSavedType(context);
            return;
        }

        // Below Android 13 no runtime permission is needed to post.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // If no launch intent exists, the notification is posted with no tap action.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            PendingIntent contentIntent = null;
            if (launchIntent != null) {
                contentIntent = PendingIntent.getActivity(
                    context,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("¡No olvides registrar tu turno de hoy!")
                .setContentText("Actualiza tu calendario para llevar tu nómina al día.")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            if (contentIntent != null) builder.setContentIntent(contentIntent);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(REQUEST_CODE, builder.build());
        }
        // Runs even when permission is denied, in which case the call cancels and sets no new
        // alarm.
        scheduleForSavedType(context);
    }
}

package com.dalteno.materialclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ClockWidgetProvider extends AppWidgetProvider {


    /*
        Class responsible for managing the active state of the HomeScreen widget.
        onEnabled and onDisabled start and stop the widget updates.
     */


@Override
public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    // Updates are driven by the alarm scheduled in ClockWidgetStarter. A reboot clears that alarm,
    // so each update from the system arms it again.
    new ClockWidgetStarter(context).run();
}

@Override
public void onEnabled(Context context) {
    // When the first widget is added, this arms the first alarm. Each receiver run then arms the
    // next one.
    new ClockWidgetStarter(context).run();
}

@Override
public void onDisabled(Context context) {
    // When the last widget is removed, the pending alarm is cancelled, so the receiver stops
    // rescheduling itself.
    Intent clockWidgetIntent = new Intent(context, ClockWidgetReceiver.class);
    // Same request code as in ClockWidgetStarter so the scheduled alarm is matched
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 65280, clockWidgetIntent, 0);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager != null) alarmManager.cancel(pendingIntent);
    SharedPreferences pref = context.getSharedPreferences("material_clock_widget_v1.0", Context.MODE_PRIVATE);
    pref.edit().putBoolean("update_now", true).apply();
}




}

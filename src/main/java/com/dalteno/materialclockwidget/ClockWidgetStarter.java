/*
 * Arms a one-shot alarm that broadcasts to ClockWidgetReceiver five seconds later. The receiver
 * calls this again, which chains single alarms into a repeating loop.
 */
package com.dalteno.materialclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

class ClockWidgetStarter {


    private Context context;


    ClockWidgetStarter(Context context) {
        this.context = context;
    }


    void run() {

        // Pending intent that starts the ClockWidgetReceiver through an alarm timer
        // which fires 5 seconds from now
        Intent intent = new Intent(context, ClockWidgetReceiver.class);
        // The same intent and request code return a matching PendingIntent, so set replaces any
        // pending alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 65280, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // ELAPSED_REALTIME is a non-wakeup alarm, so while the device sleeps it is delivered
            // only after waking.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000L, pendingIntent);
        }

    }

}

/*
 * Handles each alarm broadcast by refreshing the placed home screen widgets whose stored hour and
 * minute differ from now, or all of them when a live update was requested. The clock bitmap and
 * RemoteViews are built at most once per broadcast and shared by every instance updated. The last
 * drawn time is stored per widget id in shared preferences. The alarm is then re-armed through
 * ClockWidgetStarter, which keeps the periodic loop going.
 */
package com.dalteno.materialclockwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;

public class ClockWidgetReceiver extends BroadcastReceiver {


    SharedPreferences pref = null;


    @Override
    public void onReceive(Context context, Intent intent) {

        // Loaded before any get or put call; while it is null the helpers return -1 or skip
        // writing.
        pref = context.getSharedPreferences("material_clock_widget_v1.0", Context.MODE_PRIVATE);

        // Get all IDs of the widget instances on the HomeScreen
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetProvider.class));

        int count = appWidgetIds.length;
        if  (count > 0) {

            Bitmap bitmap = null;
            RemoteViews remoteViews = null;

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // HOUR_OF_DAY (0-23) keeps 3 AM and 3 PM distinct.
            int newHour = calendar.get(Calendar.HOUR_OF_DAY);
            int newMinute = calendar.get(Calendar.MINUTE);
            int oldHour;
            int oldMinute;

            Intent clickIntent = new Intent();
            clickIntent.setComponent(new ComponentName(context.getPackageName(), ActivityMain.class.getName()));
            // Tapping the clock opens ActivityMain; this uses a different request code from the
            // alarm's 65280.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 65281, clickIntent, 0);
            boolean updateLiveNow = Constants.isUpdateClockWidgetLiveNow();

            int id;
            int counter = 0;
            while (counter < count) {
                id = appWidgetIds[counter];

                oldHour = getHour(id);
                oldMinute = getMinute(id);

                // A widget whose stored time is 10:41 is redrawn at 10:42. A newly placed id has
                // no stored values, reads -1 and is redrawn at once.
                if  ((newHour != oldHour) || (newMinute != oldMinute) || updateLiveNow) {

                    if (bitmap == null) {
                        // Draw the clock once, remoteViews will be the same for all ids
                        bitmap = new ClockDrawHelper(context).drawClock(true);

                        remoteViews = new RemoteViews(context.getPackageName(), R.layout.clock_widget);
                        remoteViews.setImageViewBitmap(R.id.imageViewClock, bitmap);
                        remoteViews.setOnClickPendingIntent(R.id.imageViewClock, pendingIntent);
                    }

                    // Update widget instance
                    appWidgetManager.updateAppWidget(id, remoteViews);
                    putHour(id, newHour);
                    putMinute(id, newMinute);

                }

                counter += 1;
            }

            // The live-update request is cleared only when at least one widget exists, after every
            // instance has been processed.
            Constants.unsetUpdateClockWidgetLiveNow();
        }

        // Re-arms the alarm even when no widget exists.
        new ClockWidgetStarter(context).run();
    }


    void putHour(int id, int val) {
        if (pref == null) return;
        pref.edit().putInt("hour" + id, val).apply();
    }

    /**
     * Keys are "hour" or "minute" followed by the widget id; -1 is returned for ids never written.
     */
    int getHour(int id) {
        if (pref == null) return -1;
        return pref.getInt("hour" + id, -1);
    }

    void putMinute(int id, int val) {
        if (pref == null) return;
        pref.edit().putInt("minute" + id, val).apply();
    }

    int getMinute(int id) {
        if (pref == null) return -1;
        return pref.getInt("minute" + id, -1);
    }


    void log(String message) {
        Log.d("MCW", "[RCVR] "+message);
    }

}

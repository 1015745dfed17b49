/*
 * Tests the widget cycle with shadow managers: the provider arms an ELAPSED_REALTIME alarm aimed
 * at ClockWidgetReceiver, each firing redraws every instance and arms the next one, and disabling
 * cancels it. The receiver records the hour and minute of each drawing under keys suffixed with
 * the widget id, and skips an instance already drawn this minute unless the flag in Constants is
 * up, which it clears after one pass.
 */
package com.dalteno.materialclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = context.getSharedPreferences("material_clock_widget_v1.0", Context.MODE_PRIVATE);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void lowerFlag() {
        Constants.unsetUpdateClockWidgetLiveNow();
    }

    @Test
    public void enabledWidgetRedrawsOnTheAlarmOpensMainOnClickAndStopsWhenDisabled() {
        // Two instances, so the loop below checks that one alarm redraws both.
        int[] ids = widgets.createWidgets(ClockWidgetProvider.class, R.layout.clock_widget, 2);
        new ClockWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        assertEquals(ClockWidgetReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Firing delivers the saved intent to ClockWidgetReceiver; idling lets it run.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : ids) {
            // Each instance gets a 600-pixel-wide clock bitmap.
            assertEquals(600, clockBitmapWidth(id));
            // The receiver stores the drawn minute per instance, under hour<id> and minute<id>.
            assertTrue(pref.contains("hour" + id) && pref.contains("minute" + id));
        }
        // the receiver arms the next alarm
        assertNotNull(alarms.peekNextScheduledAlarm());

        // A tap on the clock image opens the main screen.
        widgets.getViewFor(ids[0]).findViewById(R.id.imageViewClock).performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());

        new ClockWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // Disabling the last instance cancels the alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void updateAfterARebootArmsTheAlarmAgain() {
        int[] ids = widgets.createWidgets(ClockWidgetProvider.class, R.layout.clock_widget, 1);
        // a reboot clears the alarms
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // An update with the ids arms the alarm again, so the clock keeps ticking after a reboot.
        new ClockWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        assertEquals(ClockWidgetReceiver.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void instanceDrawnThisMinuteIsSkippedUnlessTheFlagIsUpAndTheFlagIsClearedAfterOnePass() {
        int id = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget);
        Calendar now = Calendar.getInstance();
        // Marks the instance as already drawn in the current minute.
        pref.edit().putInt("hour" + id, now.get(Calendar.HOUR_OF_DAY)).putInt("minute" + id, now.get(Calendar.MINUTE)).commit();

        new ClockWidgetReceiver().onReceive(context, new Intent());
        // The receiver skipped it, so the image has no drawable yet.
        assertNull(((ImageView) widgets.getViewFor(id).findViewById(R.id.imageViewClock)).getDrawable());

        Constants.setUpdateClockWidgetLiveNow();
        new ClockWidgetReceiver().onReceive(context, new Intent());
        assertEquals(600, clockBitmapWidth(id));
        // After the forced pass the flag is down again, so the next alarm skips instances already
        // drawn that minute.
        assertFalse(Constants.isUpdateClockWidgetLiveNow());
    }

    private int clockBitmapWidth(int id) {
        ImageView imageView = widgets.getViewFor(id).findViewById(R.id.imageViewClock);
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth();
    }
}

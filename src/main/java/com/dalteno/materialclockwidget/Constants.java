package com.dalteno.materialclockwidget;

/**
 * State shared inside the app's process: the main screen that ClockWidgetPinnedReceiver shows its
 * toast through, and the flag that makes ClockWidgetReceiver redraw every widget on its next pass.
 */
class Constants {

    static ActivityMain activityMainReference = null;

    private static boolean updateClockWidgetLiveNow = false;

    static boolean isUpdateClockWidgetLiveNow() {
        return updateClockWidgetLiveNow;
    }

    static void setUpdateClockWidgetLiveNow() {
        updateClockWidgetLiveNow = true;
    }

    static void unsetUpdateClockWidgetLiveNow() {
        updateClockWidgetLiveNow = false;
    }

}

package com.dalteno.materialclockwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ClockWidgetPinnedReceiver extends BroadcastReceiver {


    /*
        Receives the callback after the widget has been pinned
        and shows a toast telling the user that it was successful.
     */

    @Override
    public void onReceive(Context context, Intent intent) {
        // Constants.activityMainReference must be set when this broadcast arrives, because the
        // toast is shown through it.
        Constants.activityMainReference.toastMessage(R.string.message_auto_pinned_widget_success);
    }


    void log(String message) {
        Log.d("MCW", "[PINNED RECEIVER] " + message);
    }

}

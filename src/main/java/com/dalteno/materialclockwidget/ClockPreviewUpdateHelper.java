/*
 * Keeps one or two preview image views showing the current clock bitmap. Construction starts a
 * handler loop that every two seconds compares the current hour and minute with the last drawn
 * ones and redraws only on a change. updateNow forces a redraw regardless, and stop and start
 * pause and resume the loop. Both paths set the shared last-drawn hour and minute on the UI thread
 * after applying the bitmap.
 */
package com.dalteno.materialclockwidget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.Date;

public class ClockPreviewUpdateHelper {


    /**
     * Polling interval of the refresh loop, in milliseconds.
     */
    final int TIME_DISTANCE = 2000;

    private final Activity activity;
    private final ClockDrawHelper clockDrawHelper;
    private final Handler handler;
    private final Calendar calendar;
    private final ImageView imageViewClockPreview;
    private final ImageView imageViewClockPreviewDummy; // optional, may be null
    private final int clockDrawMode;
    private final String extraTag;

    /**
     * -1 never equals a real hour or minute, so the first check always draws.
     */
    private volatile int oldHour = -1;
    private volatile int oldMinute = -1;


    ClockPreviewUpdateHelper(Activity context, ImageView imageViewClockPreview, ImageView imageViewClockPreviewDummy, int clockDrawMode, String extraTag) {

        activity = context;
        this.imageViewClockPreview = imageViewClockPreview;
        this.imageViewClockPreviewDummy = imageViewClockPreviewDummy;
        this.clockDrawMode = clockDrawMode;
        this.extraTag = extraTag;

        clockDrawHelper  = new ClockDrawHelper(context);
        // The no-argument Handler binds to the looper of the constructing thread, so construction
        // must happen on a looper thread.
        handler = new Handler();
        calendar = Calendar.getInstance();

        // The first check runs synchronously in the constructor and then schedules the loop.
        runnableRefreshClockPreview.run();
    }


    // Redraws the preview when the minute changed and reschedules itself
    Runnable runnableRefreshClockPreview = new Runnable() {

        @Override
        public void run() {

            calendar.setTime(new Date());
            int newHour = calendar.get(Calendar.HOUR);
            int newMinute = calendar.get(Calendar.MINUTE);

            if ((newHour != oldHour)  ||  (newMinute != oldMinute)) {

                Bitmap bitmapClock = clockDrawHelper.drawClock(clockDrawMode == 1);

                activity.runOnUiThread(() -> {
                    imageViewClockPreview.setImageBitmap(bitmapClock);
                    if (imageViewClockPreviewDummy != null) imageViewClockPreviewDummy.setImageBitmap(bitmapClock);
                    oldHour = newHour;
                    oldMinute = newMinute;
                });

            }

            // Removing first keeps at most one queued run, so calling start while the loop is
            // active does not create a second loop.
            handler.removeCallbacks(runnableRefreshClockPreview);
            handler.postDelayed(runnableRefreshClockPreview, TIME_DISTANCE);
        }
    };

    class UpdateClockObject {

        /**
         * Uses its own ClockDrawHelper and Calendar and skips the time comparison, so it redraws
         * even within the same minute.
         */
        UpdateClockObject() {

            final ClockDrawHelper clockDrawHelper = new ClockDrawHelper(activity);
            final Calendar        calendar        = Calendar.getInstance();

            calendar.setTime(new Date());
            int newHour   = calendar.get(Calendar.HOUR);
            int newMinute = calendar.get(Calendar.MINUTE);

            final Bitmap bitmapClock = clockDrawHelper.drawClock(clockDrawMode == 1);

            activity.runOnUiThread(() -> {
                imageViewClockPreview.setImageBitmap(bitmapClock);
                if (imageViewClockPreviewDummy != null) imageViewClockPreviewDummy.setImageBitmap(bitmapClock);

                oldHour = newHour;
                oldMinute = newMinute;
            });

        }

    }

    void updateNow() {
        new UpdateClockObject();
    }

    void stop() {
        // Only drops the queued run; a check already executing still finishes and may reschedule.
        handler.removeCallbacks(runnableRefreshClockPreview);
    }

    void start() {
        runnableRefreshClockPreview.run();
    }


    void log(String message) {
        Log.d("MCW", "[CLOCKUPDATER] ["+ extraTag + "] " + message);
    }


}

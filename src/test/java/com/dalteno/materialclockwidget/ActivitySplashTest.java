/*
 * Checks that the launcher entry is the splash screen and that it only forwards to ActivityMain
 * and finishes.
 */
package com.dalteno.materialclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    @Test
    public void launcherStartOpensMainScreenAndFinishes() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher intent from the manifest, so a change of launcher activity fails
        // here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(ActivitySplash.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();

        assertEquals(ActivityMain.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The splash finishes so back from the main screen does not return to it.
        assertTrue(splash.isFinishing());
    }
}

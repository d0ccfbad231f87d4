/*
 * Starts the app the way a launcher would and checks that its start button moves on to the home
 * screen. It then checks that every activity in the manifest can be created and resumed without
 * throwing.
 */
package com.rentavo.save.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensHomeAndEveryActivityOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the package manager rather than by naming
        // Main_Activity, so the manifest must really declare a launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity start = Robolectric.buildActivity(launcher, launch).setup().get();

        start.findViewById(R.id.imgStart).performClick();
        assertEquals(Pantalla2_Activity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());

        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Adding or removing an activity changes this count and fails here, so the loop below is
        // known to cover the full set.
        assertEquals(7, activities.length);
        for (ActivityInfo info : activities) {
            Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).setup();
        }
    }
}

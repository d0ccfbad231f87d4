package com.rentavo.save.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.ImageView;

/** Reads what a screen shows and where it went, for the screen tests. */
final class TestScreens {

    private TestScreens() {
    }

    /** The resource id of the image that the view with this id shows. */
    static int imageResource(Activity activity, int viewId) {
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    /** Takes back the user's grant to write system settings (Android 6 on). */
    static void denyWriteSettings(Context context) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    /** True when the next screen this one started asks the user for the write-settings grant. */
    static boolean asksForWriteSettings(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(next.getAction())
                && ("package:" + activity.getPackageName()).equals(next.getDataString());
    }

    /** The class name of the next screen this one started, or null. */
    static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}

package com.rentavo.save.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

/** Reads what a screen shows and where it went, for the screen tests. */
final class TestScreens {

    private TestScreens() {
    }

    /** The resource id of the image that the view with this id shows. */
    static int imageResource(Activity activity, int viewId) {
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    /** The class name of the next screen this one started, or null. */
    static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}

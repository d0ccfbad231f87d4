/*
 * Robolectric tests of the uninstall screen that fake installed apps through the package manager
 * shadow. Each test builds the activity and idles the main looper so the RecyclerView binds its
 * rows, then works the row check boxes. The first test reads the row labels, clicks two check
 * boxes and the uninstall button, and drains the started activities as delete requests. It also
 * checks the screen reported by TestScreens.nextScreen after a pause and resume and after back.
 * The second test checks that a check survives its row being recycled.
 */
package com.rentavo.save.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UninstallScreenTest {

    /**
     * Registers an activity named packageName + ".Main" with a fixed label and a MAIN/LAUNCHER
     * intent filter, so queries for launcher activities find it. For example, "com.example.camera"
     * yields component com.example.camera.Main labelled Camera.
     */
    private static void installApp(String packageName, String label) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void appsAreListedOnceByLabelAndCheckedOnesAreUninstalled() {
        installApp("com.example.notes", "Notes");
        // A second package with the same label; the count of three rows below means the two Notes
        // packages share a single row.
        installApp("com.example.notes.lite", "Notes");
        installApp("com.example.camera", "Camera");

        ActivityController<uninstallApps_Activity> controller = Robolectric.buildActivity(uninstallApps_Activity.class).setup();
        uninstallApps_Activity screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.view);
        // Runs work posted to the main thread so the rows are bound before their children are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> labels = new ArrayList<>();
        // Only laid-out children are read; three rows fit on screen, so the labels collected match
        // the adapter count.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.tv)).getText().toString());
        }
        assertEquals(3, list.getAdapter().getItemCount());
        // Besides the faked apps, the list is expected to hold a row for this application under
        // its own label.
        assertEquals(new HashSet<>(Arrays.asList("Notes", "Camera", "Battery and Storage Saver")), new HashSet<>(labels));

        // Rows are looked up by where their label sits among the children, because the test
        // asserts no row order.
        list.getChildAt(labels.indexOf("Camera")).findViewById(R.id.check).performClick();
        list.getChildAt(labels.indexOf("Battery and Storage Saver")).findViewById(R.id.check).performClick();
        screen.findViewById(R.id.imgUninstall).performClick();
        List<String> uninstalled = new ArrayList<>();
        // Drains every started activity; each must be a delete action whose data is "package:"
        // plus the package name.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_DELETE, next.getAction());
            uninstalled.add(next.getDataString());
        }
        assertEquals(new HashSet<>(Arrays.asList("package:com.example.camera", "package:com.rentavo.save.free")),
                new HashSet<>(uninstalled));
        // The set comparison would hide a repeated request, so the size is checked as well.
        assertEquals(2, uninstalled.size());

        // Coming back after the uninstall dialogs, modelled as pause then resume, the next screen
        // is expected to be this screen again.
        controller.pause().resume();
        assertEquals(uninstallApps_Activity.class.getName(), TestScreens.nextScreen(screen));

        screen = Robolectric.buildActivity(uninstallApps_Activity.class).setup().get();
        // Back is tried on a new screen, so the earlier clicks cannot affect where it leads.
        screen.onBackPressed();
        assertEquals(Memoria_Activity.class.getName(), TestScreens.nextScreen(screen));
    }

    @Test
    public void aCheckedRowStaysCheckedWhenScrolledAwayAndBack() {
        // Forty apps, "App 10" to "App 49", which is more rows than fit on screen, so holders must
        // be recycled.
        for (int i = 10; i < 50; i++) {
            installApp("com.example.app" + i, "App " + i);
        }
        uninstallApps_Activity screen = Robolectric.buildActivity(uninstallApps_Activity.class).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.view);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.check).performClick();
        // Two screens down a few rows at a time rebind the holders to other positions; the jump
        // to the end then binds its rows out of order.
        for (int i = 0; i < 8; i++) {
            list.scrollBy(0, list.getHeight() / 4);
        }
        // The jump to the last position is followed by an idle so that the layout actually runs.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // No holder at position 0 shows that the checked row's view has left the list.
        assertNull(list.findViewHolderForAdapterPosition(0));
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.check)).isChecked());
        // The check is also expected in the static selectedItems under key 0, not only in the
        // rebound view.
        assertTrue(uninstallApps_Activity.selectedItems.get(0));
    }
}

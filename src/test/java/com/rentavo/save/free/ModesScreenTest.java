/*
 * Checks that each preset mode, opened through its popup and activated, writes its system
 * settings, Wi-Fi, Bluetooth and vibration state and stores its name. A fresh screen must then
 * show only that mode's switch on. Other cases cover a missing write-settings grant and the cancel
 * and back paths.
 */
package com.rentavo.save.free;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
import static android.provider.Settings.System.SCREEN_OFF_TIMEOUT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModesScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver settings = context.getContentResolver();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    private static Modes_Activity open() {
        return Robolectric.buildActivity(Modes_Activity.class).setup().get();
    }

    private static int popup(Modes_Activity modes) {
        return modes.findViewById(R.id.flEmergente).getVisibility();
    }

    @Test
    public void eachModeAppliesItsSettingsAndShowsItsSwitchOnWhenReopened() {
        // mode view, its switch, "opcion", brightness mode, brightness, timeout, Wi-Fi, vibration repeat
        Object[][] modes = {
                {R.id.general, R.id.opcGeneral, "general", SCREEN_BRIGHTNESS_MODE_AUTOMATIC, 200, 30000, true, 0},
                {R.id.night, R.id.opcNight, "night", SCREEN_BRIGHTNESS_MODE_MANUAL, 26, 15000, true, 0},
                {R.id.superSaving, R.id.opcSuperSaving, "supersaving", SCREEN_BRIGHTNESS_MODE_MANUAL, 26, 15000, false, -1},
        };
        // The customized switch is included, so exactly one of all four must show on after each
        // mode.
        int[] switches = {R.id.opcGeneral, R.id.opcNight, R.id.opcSuperSaving, R.id.opcCustomized};
        for (Object[] mode : modes) {
            int brightnessMode = (Integer) mode[3];
            // Each mode starts from the opposite brightness mode (1 minus the expected one) and
            // the opposite Wi-Fi state, with Bluetooth on, so activation must change them.
            // Brightness starts at 200, which the general mode keeps and the other two change to
            // 26.
            Settings.System.putInt(settings, SCREEN_BRIGHTNESS_MODE, 1 - brightnessMode);
            Settings.System.putInt(settings, SCREEN_BRIGHTNESS, 200);
            Settings.System.putInt(settings, SCREEN_OFF_TIMEOUT, 60000);
            wifi.setWifiEnabled(!(Boolean) mode[6]);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

            Modes_Activity screen = open();
            // The row click only opens the confirm popup; nothing is applied until activate is
            // pressed.
            screen.findViewById((Integer) mode[0]).performClick();
            assertEquals(View.VISIBLE, popup(screen));
            screen.findViewById(R.id.imgActivate).performClick();

            assertEquals(View.GONE, popup(screen));
            assertEquals(brightnessMode, Settings.System.getInt(settings, SCREEN_BRIGHTNESS_MODE, -1));
            assertEquals(mode[4], Settings.System.getInt(settings, SCREEN_BRIGHTNESS, -1));
            assertEquals(mode[5], Settings.System.getInt(settings, SCREEN_OFF_TIMEOUT, -1));
            assertEquals(mode[6], wifi.isWifiEnabled());
            // All three modes listed above turn Bluetooth off.
            assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
            assertEquals(mode[7], shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).getRepeat());
            assertEquals(mode[2], PreferenceManager.getDefaultSharedPreferences(context).getString("opcion", ""));

            Modes_Activity reopened = open();
            for (int id : switches) {
                // The reopened screen marks the stored mode's switch on and every other switch
                // off.
                assertEquals(id == (Integer) mode[1] ? R.mipmap.on : R.mipmap.off, TestScreens.imageResource(reopened, id));
            }
        }
    }

    @Test
    public void activateWithoutTheWriteSettingsGrantAsksForItAndChangesNothing() {
        // A known timeout is written first so the check can show that activation left it alone.
        Settings.System.putInt(settings, SCREEN_OFF_TIMEOUT, 60000);
        TestScreens.denyWriteSettings(context);
        Modes_Activity screen = open();
        screen.findViewById(R.id.night).performClick();
        screen.findViewById(R.id.imgActivate).performClick();
        // Without the grant, activation opens this package's write-settings page and stores no
        // mode.
        assertTrue(TestScreens.asksForWriteSettings(screen));
        assertEquals(60000, Settings.System.getInt(settings, SCREEN_OFF_TIMEOUT, -1));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("opcion", ""));
    }

    @Test
    public void cancelChangesNothingAndBackClosesThePopupBeforeLeaving() {
        Settings.System.putInt(settings, SCREEN_OFF_TIMEOUT, 60000);
        Modes_Activity screen = open();
        screen.findViewById(R.id.opcNight).performClick();
        // Cancel closes the popup with the timeout still 60000 and no mode stored.
        screen.findViewById(R.id.imgCancel).performClick();
        assertEquals(View.GONE, popup(screen));
        assertEquals(60000, Settings.System.getInt(settings, SCREEN_OFF_TIMEOUT, -1));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("opcion", ""));

        screen.findViewById(R.id.superSaving).performClick();
        // The first back only closes the popup and starts nothing. The second back goes home and
        // finishes the screen.
        screen.onBackPressed();
        assertEquals(View.GONE, popup(screen));
        assertNull(TestScreens.nextScreen(screen));
        screen.onBackPressed();
        assertEquals(Pantalla2_Activity.class.getName(), TestScreens.nextScreen(screen));
        assertTrue(screen.isFinishing());

        screen = open();
        // The customized row opens its own screen rather than a popup.
        screen.findViewById(R.id.customized).performClick();
        assertEquals(Customized_Activity.class.getName(), TestScreens.nextScreen(screen));
    }
}

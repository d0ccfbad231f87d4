/*
 * Drives the customized-mode screen: it toggles options, picks a timeout and a brightness, saves,
 * and checks what reaches system settings, Wi-Fi, Bluetooth and default shared preferences. A
 * second screen opened afterwards must rebuild its switches and labels from those preferences
 * alone. Other cases cover saving without the write-settings grant and how back closes panels
 * before leaving.
 */
package com.rentavo.save.free;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE;
import static android.provider.Settings.System.SCREEN_OFF_TIMEOUT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomizedScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver settings = context.getContentResolver();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Each call builds a new activity through create, start and resume, so a second call sees only
     * what was stored earlier.
     */
    private static Customized_Activity open() {
        return Robolectric.buildActivity(Customized_Activity.class).setup().get();
    }

    private static String text(Customized_Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void chosenSettingsAreSavedAppliedAndShownOnReopen() {
        Customized_Activity screen = open();
        assertEquals(R.mipmap.on, TestScreens.imageResource(screen, R.id.opcBluetooth));
        screen.findViewById(R.id.opcBluetooth).performClick();
        screen.findViewById(R.id.Vibracion).performClick();
        screen.findViewById(R.id.opcWifi).performClick();
        assertEquals(R.mipmap.off, TestScreens.imageResource(screen, R.id.opcBluetooth));
        assertEquals(R.mipmap.off, TestScreens.imageResource(screen, R.id.opcVibracion));
        // The read defaults to true, so false proves the click stored the key rather than the key
        // being absent.
        assertFalse(prefs.getBoolean("wifi", true));

        // Mobile data cannot be changed here: the click only shows a toast, and the stored value
        // stays true.
        screen.findViewById(R.id.opcDatos).performClick();
        assertEquals("You can not change for this release", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("datos", false));

        screen.findViewById(R.id.Tiempo).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.flTiempo).getVisibility());
        // Picking an option marks it on and updates both the label and the stored key at once,
        // before apply is pressed.
        screen.findViewById(R.id.fl2).performClick();
        assertEquals(R.mipmap.on, TestScreens.imageResource(screen, R.id.opc2));
        assertEquals("15 s", text(screen, R.id.tvTiempo));
        assertEquals("15sec", prefs.getString("tiemposeleccionado", ""));
        // After apply the panel is gone and the label reads 120 s, the same value that save later
        // writes as 120000 ms.
        screen.findViewById(R.id.imgApply).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.flTiempo).getVisibility());
        assertEquals("120 s", text(screen, R.id.tvTiempo));

        screen.findViewById(R.id.Brillo).performClick();
        ((SeekBar) screen.findViewById(R.id.seekBar)).setProgress(40);
        // Applying stores the raw seek-bar percentage under porcentaje and shows it with a percent
        // sign.
        screen.findViewById(R.id.applyBrillo).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.flBrillo).getVisibility());
        assertEquals("40%", text(screen, R.id.tvBrillo));
        assertEquals(40, prefs.getInt("porcentaje", -1));

        // Wi-Fi and Bluetooth are switched on just before saving, so the checks below pass only if
        // save turned them off.
        wifi.setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        screen.findViewById(R.id.imgSave).performClick();
        assertEquals(0, Settings.System.getInt(settings, SCREEN_BRIGHTNESS_MODE, -1));
        // Save maps the percentage onto the 0–255 system scale. For example, 40 * 255 / 100 is 102
        // in integer arithmetic, and brightness mode 0 means manual, so the value is used as
        // written.
        assertEquals(40 * 255 / 100, Settings.System.getInt(settings, SCREEN_BRIGHTNESS, -1));
        assertEquals(120000, Settings.System.getInt(settings, SCREEN_OFF_TIMEOUT, -1));
        assertFalse(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(-1, shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).getRepeat());
        assertEquals("customized", prefs.getString("opcion", ""));
        assertEquals(Modes_Activity.class.getName(), TestScreens.nextScreen(screen));

        // The new instance shares no fields with the first one, so these checks pass only if it
        // reads everything back from preferences.
        Customized_Activity reopened = open();
        assertEquals(R.mipmap.off, TestScreens.imageResource(reopened, R.id.opcBluetooth));
        assertEquals(R.mipmap.off, TestScreens.imageResource(reopened, R.id.opcVibracion));
        assertEquals(R.mipmap.off, TestScreens.imageResource(reopened, R.id.opcWifi));
        assertEquals(R.mipmap.on, TestScreens.imageResource(reopened, R.id.opcDatos));
        assertEquals(R.mipmap.on, TestScreens.imageResource(reopened, R.id.opc2));
        assertEquals("40%", text(reopened, R.id.tvBrillo));
        assertEquals("120 s", text(reopened, R.id.tvTiempo));

        reopened.findViewById(R.id.Bluetooth).performClick();
        ((SeekBar) reopened.findViewById(R.id.seekBar)).setProgress(0);
        // Clicking the Bluetooth row turns it back on. The seek bar at 0 is written as brightness
        // 1, not 0.
        reopened.findViewById(R.id.imgSave).performClick();
        assertEquals(1, Settings.System.getInt(settings, SCREEN_BRIGHTNESS, -1));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void saveWithoutTheWriteSettingsGrantAsksForItAndChangesNothing() {
        Settings.System.putInt(settings, SCREEN_OFF_TIMEOUT, 60000);
        TestScreens.denyWriteSettings(context);
        Customized_Activity screen = open();
        screen.findViewById(R.id.imgSave).performClick();
        // Without the grant, save opens the system page for this package's write-settings grant,
        // and starts no other screen.
        assertTrue(TestScreens.asksForWriteSettings(screen));
        assertNull(TestScreens.nextScreen(screen));
        assertEquals(60000, Settings.System.getInt(settings, SCREEN_OFF_TIMEOUT, -1));
        assertEquals("", prefs.getString("opcion", ""));
    }

    @Test
    public void backClosesPanelsBeforeLeaving() {
        Customized_Activity screen = open();
        screen.findViewById(R.id.Tiempo).performClick();
        screen.findViewById(R.id.Brillo).performClick();
        // The first back press hides both open panels and starts nothing.
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.flTiempo).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.flBrillo).getVisibility());
        assertNull(TestScreens.nextScreen(screen));

        screen.onBackPressed();
        // The second back leaves for the modes screen, with the shared interstitial flag left
        // false.
        assertFalse(Main_Activity.started);
        assertEquals(Modes_Activity.class.getName(), TestScreens.nextScreen(screen));
    }
}

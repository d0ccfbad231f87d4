/*
 * Tests the home screen: the battery reading and its icon band, where each control leads, how the
 * shared interstitial flag flips on each entry, and when the rate dialog is shown in place of the
 * modes screen.
 */
package com.rentavo.save.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.rentavo.save.free.pub.AppUtils;
import com.rentavo.save.free.pub.activite.ActiviteDialogStars;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * adsPaused is static and outlives a test, so it is cleared after each one.
     */
    @After
    public void resumeAds() {
        AppUtils.adsPaused = false;
    }

    /**
     * The sticky broadcast is sent before the screen is built, so the battery level it reads on
     * creation is the one given here.
     */
    private static Pantalla2_Activity homeAtLevel(int level) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
        return Robolectric.buildActivity(Pantalla2_Activity.class).setup().get();
    }

    @Test
    public void batteryLevelAndBandIcon() {
        Pantalla2_Activity low = homeAtLevel(15);
        assertEquals("15%", ((TextView) low.findViewById(R.id.tv)).getText().toString());
        // A level of 15 selects the 0–20 icon and 81 the 80–100 icon.
        assertEquals(R.mipmap.battery0_20, TestScreens.imageResource(low, R.id.imgBateria));

        Pantalla2_Activity high = homeAtLevel(81);
        assertEquals("81%", ((TextView) high.findViewById(R.id.tv)).getText().toString());
        assertEquals(R.mipmap.battery80_100, TestScreens.imageResource(high, R.id.imgBateria));
    }

    @Test
    public void controlsLeadOnAndInterstitialFlagAlternates() {
        // Clearing the flag first fixes the sequence: the first entry sets it true and the second
        // false. The third entry sets it true again, and its back press clears it.
        Main_Activity.started = false;
        Pantalla2_Activity home = homeAtLevel(50);
        assertTrue(Main_Activity.started);
        home.findViewById(R.id.imgMemory).performClick();
        assertEquals(Memoria_Activity.class.getName(), TestScreens.nextScreen(home));
        assertTrue(home.isFinishing());

        home = homeAtLevel(50);
        assertFalse(Main_Activity.started);
        home.findViewById(R.id.imgModes).performClick();
        assertEquals(Modes_Activity.class.getName(), TestScreens.nextScreen(home));

        home = homeAtLevel(50);
        home.onBackPressed();
        assertFalse(Main_Activity.started);
        assertEquals(Main_Activity.class.getName(), TestScreens.nextScreen(home));
    }

    @Test
    public void rateDialogOnlyOnceForStoreInstallWithAdsPaused() {
        AppUtils.adsPaused = true;
        // With ads paused but no installer recorded, the modes click goes straight on and no rate
        // prompt appears.
        Pantalla2_Activity sideloaded = homeAtLevel(50);
        sideloaded.findViewById(R.id.imgMemory).performClick();
        assertEquals(Memoria_Activity.class.getName(), TestScreens.nextScreen(sideloaded));

        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Recording the store package as installer makes this install count as a store install.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(pkg, "com.android.vending");
        Pantalla2_Activity home = homeAtLevel(50);
        home.findViewById(R.id.imgModes).performClick();
        // The first click opens the rate dialog instead, keeps home open and sets primeraV to
        // false. With primeraV false, the second click reaches the modes screen.
        assertEquals(ActiviteDialogStars.class.getName(), TestScreens.nextScreen(home));
        assertFalse(home.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("primeraV", true));
        home.findViewById(R.id.imgModes).performClick();
        assertEquals(Modes_Activity.class.getName(), TestScreens.nextScreen(home));

        ActiviteDialogStars dialog = Robolectric.buildActivity(ActiviteDialogStars.class).setup().get();
        dialog.findViewById(R.id.rate).performClick();
        Intent store = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + pkg), store.getData());
        assertTrue(dialog.isFinishing());

        dialog = Robolectric.buildActivity(ActiviteDialogStars.class).setup().get();
        dialog.findViewById(R.id.later).performClick();
        assertTrue(dialog.isFinishing());
    }
}

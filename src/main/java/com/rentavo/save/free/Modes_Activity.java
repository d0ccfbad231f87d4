/*
 * Screen for choosing a power-saving profile. Tapping a mode image or its switch stores the
 * pending choice under the preference key "emergente" and opens a confirmation popup. The activate
 * button turns Bluetooth off, applies that profile's system settings (brightness, screen timeout,
 * Wi-Fi, vibration), saves it under "opcion" and lights its switch through selectMode. onCreate
 * reads "opcion" to restore the lit switch, the customized mode opens its own screen, and
 * popupShown lets back close the popup before leaving.
 */
package com.rentavo.save.free;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentavo.save.free.pub.cours.CoursAnuncios;
import com.facebook.appevents.AppEventsLogger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Modes_Activity extends CoursAnuncios {

	private ImageView generalMode, nightMode, superSavingMode, customizedMode,
			generalOpc, nightOpc, superSavingOpc, customizedOpc,
			activateButton, cancelButton, opcImage, popupImage;
	private FrameLayout popupLayout;

	private boolean popupShown;

	SharedPreferences prefs;
	LinearLayout bannerSpace;
	/**
	 * Captured at construction so the anonymous listeners, where this means the listener, can
	 * reach the activity.
	 */
	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, or it throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_modes);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		popupShown = false;

		generalMode = (ImageView) findViewById(R.id.general);
		nightMode = (ImageView) findViewById(R.id.night);
		superSavingMode = (ImageView) findViewById(R.id.superSaving);
		customizedMode = (ImageView) findViewById(R.id.customized);

		generalOpc = (ImageView) findViewById(R.id.opcGeneral);
		nightOpc = (ImageView) findViewById(R.id.opcNight);
		superSavingOpc = (ImageView) findViewById(R.id.opcSuperSaving);
		customizedOpc = (ImageView) findViewById(R.id.opcCustomized);

		activateButton = (ImageView) findViewById(R.id.imgActivate);
		cancelButton = (ImageView) findViewById(R.id.imgCancel);
		opcImage = (ImageView) findViewById(R.id.imgOpc);
		bannerSpace = (LinearLayout) findViewById(R.id.hueco_banner);
		popupImage = (ImageView) findViewById(R.id.Emergente);
		popupLayout = (FrameLayout) findViewById(R.id.flEmergente);
		popupLayout.setVisibility(View.GONE);

		// All switches start off and the switch below lights the saved mode; an empty or unknown
		// "opcion" leaves all four off.
		customizedOpc.setImageResource(R.mipmap.off);
		generalOpc.setImageResource(R.mipmap.off);
		nightOpc.setImageResource(R.mipmap.off);
		superSavingOpc.setImageResource(R.mipmap.off);

		showBanner(bannerSpace);
		// Main_Activity.started is shared by the screens: when true an interstitial shows and the
		// flag clears, when false it is only set, so every second screen opened shows an ad.
		if (Main_Activity.started) {
			showInterstitial(this);
			Main_Activity.started = false;
		} else {
			Main_Activity.started = true;
		}
		// -------------------Saved Mode Selector----------------------
		switch (prefs.getString("opcion", "")) {
		case "general":
			generalOpc.setImageResource(R.mipmap.on);
			break;

		case "supersaving":
			superSavingOpc.setImageResource(R.mipmap.on);
			break;
		case "night":
			nightOpc.setImageResource(R.mipmap.on);
			break;

		case "customized":
			customizedOpc.setImageResource(R.mipmap.on);
			break;

		}

		// Clicks on the popup image do nothing
		popupImage.setOnClickListener(new View.OnClickListener() {
			// A listener makes the image clickable, so taps on the popup stop here instead of
			// reaching the mode images behind it.
			@Override
			public void onClick(View v) {

			}
		});

		// Cancel button hides the popup
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupLayout.setVisibility(FrameLayout.GONE);
				popupShown = false;
			}
		});

		// Listeners for the images in the modes
		generalMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupLayout.setVisibility(FrameLayout.VISIBLE);
				opcImage.setImageResource(R.mipmap.general_mode);
				popupShown = true;
				// Committed at once because the activate button reads this key; the last mode
				// tapped before activating wins.
				prefs.edit().putString("emergente", "general").commit();

			}
		});

		nightMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupLayout.setVisibility(FrameLayout.VISIBLE);
				opcImage.setImageResource(R.mipmap.night_mode);
				popupShown = true;
				prefs.edit().putString("emergente", "night").commit();

			}
		});

		superSavingMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupLayout.setVisibility(FrameLayout.VISIBLE);
				opcImage.setImageResource(R.mipmap.super_saving_mode);
				popupShown = true;
				prefs.edit().putString("emergente", "supersaving").commit();
			}
		});

		// Each switch opens the same popup as its mode image.
		superSavingOpc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupLayout.setVisibility(FrameLayout.VISIBLE);
				opcImage.setImageResource(R.mipmap.super_saving_mode);
				popupShown = true;
				prefs.edit().putString("emergente", "supersaving").commit();

			}
		});

		generalOpc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupLayout.setVisibility(FrameLayout.VISIBLE);
				opcImage.setImageResource(R.mipmap.general_mode);
				popupShown = true;
				prefs.edit().putString("emergente", "general").commit();

			}
		});

		nightOpc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupLayout.setVisibility(FrameLayout.VISIBLE);
				opcImage.setImageResource(R.mipmap.night_mode);
				popupShown = true;
				prefs.edit().putString("emergente", "night").commit();
			}
		});

		customizedOpc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Activate button
		activateButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InlinedApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// From Android 6 on, writing system settings needs the user's grant. Without it
				// the settings screen for the grant opens and no mode is applied yet.
				if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(context)) {
					// Returning here means the user has to tap activate again after granting.
					startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
					return;
				}
				// Variables to shutdown some components of the system
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// A delay of 0 ms, then 100 ms on, 200 off, 300 on, 400 off; played once it lasts
				// 1000 ms.
				long[] pattern = { 0, 100, 200, 300, 400 };
				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();
				// Bluetooth goes off for every mode, before the key is checked; the adapter is
				// null on devices without Bluetooth.
				if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
					bluetoothAdapter.disable();
				// Only below API 21, and for every mode, mobile data is switched on through the
				// hidden method; failures are printed and the mode is still applied.
				if (Build.VERSION.SDK_INT < 21) {
					try {
						setMobileDataEnabled(context, true);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}

				}

				// An empty or unmatched key runs none of the cases, so only the Bluetooth and data
				// steps and the popup hide take effect.
				switch (prefs.getString("emergente", "")) {
				case "general":
					// Records the mode and lights its switch before the settings are written.
					selectMode("general", generalOpc);
					try {
						// Switches to automatic brightness only if it is not already set; if the
						// setting is absent the exception is ignored and brightness stays as is.
						if (Settings.System.getInt(getContentResolver(),
								Settings.System.SCREEN_BRIGHTNESS_MODE) != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
							Settings.System
									.putInt(getContentResolver(),
											Settings.System.SCREEN_BRIGHTNESS_MODE,
											Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
						}
					} catch (SettingNotFoundException e) {
					}
					// Repeat index 0 loops the pattern, but cancel follows at once, so at most a
					// brief buzz is felt.
					vibrator.vibrate(pattern, 0);
					vibrator.cancel();
					wifiManager.setWifiEnabled(true);
					// 30 becomes 30000 ms in setScreenTimeout.
					setScreenTimeout(30);
					break;

				case "night":
					// Night records the mode, turns automatic brightness off so the fixed level of
					// 26 on the 0–255 scale holds, keeps Wi-Fi on and sets a 15 s timeout.
					selectMode("night", nightOpc);
					// Auto brightness: off
					Settings.System.putInt(
							getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

					// Manual brightness
					Settings.System.putInt(
							getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS, 26);
					vibrator.vibrate(pattern, 0);
					vibrator.cancel();
					wifiManager.setWifiEnabled(true);
					setScreenTimeout(15);
					break;

				case "supersaving":
					// Like night, but the vibration pattern plays once through (repeat -1) and
					// Wi-Fi is turned off.
					selectMode("supersaving", superSavingOpc);
					// Auto brightness: off
					Settings.System.putInt(
							getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

					// Manual brightness
					Settings.System.putInt(
							getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS, 26);
					vibrator.vibrate(pattern, -1);
					wifiManager.setWifiEnabled(false);
					setScreenTimeout(15);
					break;

				}
				// Hide the popup
				popupLayout.setVisibility(View.GONE);
				popupShown = false;
			}
		});

		customizedMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Modes_Activity.this,
						Customized_Activity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				// Finishing removes this instance, so back from the customized screen does not
				// return to it.
				finish();
			}
		});
	}

	/**
	 * Reads the hidden mService field of the ConnectivityManager and calls its
	 * setMobileDataEnabled(boolean) by reflection. Class.forName on the runtime class name gives
	 * the concrete class, where getDeclaredField and getDeclaredMethod look. Any reflection
	 * failure is thrown to the caller.
	 */
	public void setMobileDataEnabled(Context context,
			boolean enabled) throws ClassNotFoundException,
			NoSuchFieldException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Field serviceField = Class.forName(connectivityManager.getClass().getName())
				.getDeclaredField("mService");
		serviceField.setAccessible(true);
		Object service = serviceField.get(connectivityManager);
		Method setMobileDataEnabledMethod = Class
				.forName(service.getClass().getName())
				.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
		setMobileDataEnabledMethod.setAccessible(true);
		setMobileDataEnabledMethod.invoke(service, enabled);
	}

	/**
	 * Maps a timeout in seconds to milliseconds for the listed values, e.g. 15 gives 15000; any
	 * other value writes -1 to SCREEN_OFF_TIMEOUT.
	 */
	private void setScreenTimeout(int timeout) {
		int timeoutMillis = -1;
		switch (timeout) {
		case 15:
			timeoutMillis = 15 * 1000;
			break;

		case 30:
			timeoutMillis = 30 * 1000;
			break;

		case 60:
			timeoutMillis = 60 * 1000;
			break;
		case 120:
			timeoutMillis = 120 * 1000;
			break;

		case 300:
			timeoutMillis = 300 * 1000;
			break;

		case 600:
			timeoutMillis = 600 * 1000;
			break;
		}

		Settings.System.putInt(getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, timeoutMillis);
	}

	/**
	 * Commits the applied mode under "opcion", turns all four switches off and then the given one
	 * on, so exactly one shows on.
	 */
	private void selectMode(String mode, ImageView modeSwitch) {
		prefs.edit().putString("opcion", mode).commit();
		customizedOpc.setImageResource(R.mipmap.off);
		generalOpc.setImageResource(R.mipmap.off);
		nightOpc.setImageResource(R.mipmap.off);
		superSavingOpc.setImageResource(R.mipmap.off);
		modeSwitch.setImageResource(R.mipmap.on);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with deactivateApp in onPause, so the Facebook app-events session spans each time
		// this screen is in the foreground.
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void onBackPressed() {
		// The first back only closes an open popup; the next one clears the interstitial flag,
		// returns to Pantalla2_Activity and finishes this screen.
		if (popupShown) {
			popupLayout.setVisibility(View.GONE);
			popupShown = false;
		} else {
			Main_Activity.started = false;
			startActivity(new Intent(this, Pantalla2_Activity.class));
			overridePendingTransition(0, 0);
			finish();
		}

	}
}

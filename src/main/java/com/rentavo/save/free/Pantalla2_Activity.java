/*
 * Main hub screen: it shows the battery charge as a number and a matching icon, and offers buttons
 * to the memory screen and the power-modes screen. Each button may instead open the rating dialog
 * once, under the conditions checked in its listener. Back returns to Main_Activity.
 */
package com.rentavo.save.free;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentavo.save.free.pub.AppUtils;
import com.rentavo.save.free.pub.activite.ActiviteDialogStars;
import com.rentavo.save.free.pub.cours.CoursAnuncios;
import com.facebook.appevents.AppEventsLogger;

public class Pantalla2_Activity extends CoursAnuncios {
	// 1. Declaracion de las variables a utilizar
	private ImageView memoryButton, batteryImage, modesButton;
	private TextView levelText;
	private Typeface typeface;
	LinearLayout bannerSpace;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 1. Utilizamos los metodos para hacer una ventana de pantalla
		// completa.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 2. Llamamos al layout activity_pantalla2 que es el layout que
		// vamos a utilizar.
		setContentView(R.layout.activity_pantalla2);

		// 3. Relacionamos las variables creadas anteriormente con los elementos
		// del xml.

		memoryButton = (ImageView) findViewById(R.id.imgMemory);
		batteryImage = (ImageView) findViewById(R.id.imgBateria);
		modesButton = (ImageView) findViewById(R.id.imgModes);
		levelText = (TextView) findViewById(R.id.tv);
		typeface = Typeface.createFromAsset(getAssets(), "roboto.ttf");
		bannerSpace = (LinearLayout) findViewById(R.id.hueco_banner);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		showBanner(bannerSpace);
		// The shared flag alternates across screens: true shows the interstitial and clears it,
		// false only sets it, so the next screen opened shows one.
		if (Main_Activity.started) {
			showInterstitial(this);
			Main_Activity.started = false;
		} else {
			Main_Activity.started = true;
		}
		setBatteryIcon(getBatteryLevel());
		levelText.setTypeface(typeface);
		// The text size scales with screen width, e.g. 120 px on a 1080-pixel-wide screen.
		levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDisplayMetrics().widthPixels / 9);
		levelText.setTextColor(Color.WHITE);
		levelText.setText(getBatteryLevel() + "%");

		// 4. Creamos los Listeners junto con los onClick de cada imagen para
		// dirigir al usuario al activity correspondiente
		memoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shown at most once. The first click while ads are paused on a Play Store install
				// stores primeraV false and opens the rating dialog instead of navigating. The
				// null check comes first because getInstallerPackageName can return null.
				if (AppUtils.adsPaused && prefs.getBoolean("primeraV", true)
						&& getPackageManager().getInstallerPackageName(
								getPackageName()) != null
						&& getPackageManager().getInstallerPackageName(
								getPackageName()).equals("com.android.vending")) {
					prefs.edit().putBoolean("primeraV", false).commit();
					showActivateDialog();
				} else {
					Intent i = new Intent(Pantalla2_Activity.this, Memoria_Activity.class);
					startActivity(i);
					overridePendingTransition(0, 0);
					finish();
				}
			}
		});

		modesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is the same one-time gate as the memory button. Both use the primeraV key,
				// so only the first click on either button is diverted.
				if (AppUtils.adsPaused && prefs.getBoolean("primeraV", true)
						&& getPackageManager().getInstallerPackageName(
								getPackageName()) != null
						&& getPackageManager().getInstallerPackageName(
								getPackageName()).equals("com.android.vending")) {
					prefs.edit().putBoolean("primeraV", false).commit();
					showActivateDialog();
				} else {
					Intent i = new Intent(Pantalla2_Activity.this,
							Modes_Activity.class);
					startActivity(i);
					overridePendingTransition(0, 0);
					finish();
				}
			}
		});
	}

	public void showActivateDialog() {
		startActivity(new Intent(this, ActiviteDialogStars.class));
	}

	/**
	 * The buckets are 0–20, 21–40, 41–60, 61–80 and above; e.g. 55 picks battery40_60, and the 0
	 * or -1 fallbacks from getBatteryLevel pick the lowest icon.
	 */
	private void setBatteryIcon(int level) {
		if (level < 21) {
			batteryImage.setImageResource(R.mipmap.battery0_20);
		} else if (level < 41) {
			batteryImage.setImageResource(R.mipmap.battery20_40);
		} else if (level < 61) {
			batteryImage.setImageResource(R.mipmap.battery40_60);
		} else if (level < 81) {
			batteryImage.setImageResource(R.mipmap.battery60_80);
		} else {
			batteryImage.setImageResource(R.mipmap.battery80_100);
		}
	}

	/**
	 * Reads the sticky ACTION_BATTERY_CHANGED broadcast: registering a null receiver returns its
	 * last intent without subscribing. The raw EXTRA_LEVEL is returned, -1 if the extra is
	 * missing, and any exception, such as a null intent, leaves 0.
	 */
	private int getBatteryLevel() {
		int level = 0;

		try {
			level = registerReceiver(null,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED))
					.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		} catch (Exception e) {
		}

		return level;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void onBackPressed() {
		// Clears the shared flag so the next screen opened shows no interstitial.
		Main_Activity.started = false;
		startActivity(new Intent(this, Main_Activity.class));
		overridePendingTransition(0, 0);
		finish();
	}
}

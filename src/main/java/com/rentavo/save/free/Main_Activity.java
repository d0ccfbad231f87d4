package com.rentavo.save.free;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.rentavo.save.free.pub.cours.CoursAnuncios;

/**
 * Start screen. Its one control opens the home screen.
 */
public class Main_Activity extends CoursAnuncios {

	/**
	 * Flipped by every screen on entry, so the interstitial shows on every other screen entry.
	 */
	public static boolean started;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		showBanner((LinearLayout) findViewById(R.id.hueco_banner));
		if (started) {
			showInterstitial(this);
			started = false;
		} else {
			started = true;
		}

		findViewById(R.id.imgStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Main_Activity.this, Pantalla2_Activity.class));
				overridePendingTransition(0, 0);
				finish();
			}
		});
	}
}

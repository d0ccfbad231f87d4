/*
 * Shows a two-button rate prompt as its own activity. Either choice finishes it, so it is not left
 * on the back stack behind the store page or the screen that opened it.
 */
package com.rentavo.save.free.pub.activite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.rentavo.save.free.R;

/**
 * Rate dialog: asks the user to rate the app with stars and leads to its store page.
 */
public class ActiviteDialogStars extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activite_dialog_stars);

        findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store link is built from the running package name, so it follows whatever id
                // the app is installed under.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getPackageName())));
                finish();
            }
        });

        findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

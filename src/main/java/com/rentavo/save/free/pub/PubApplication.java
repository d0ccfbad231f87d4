/*
 * Runs once when the app process starts. It initializes Parse and stores the device's UTC offset
 * on the current Parse installation if none is stored yet. When the installation has no channel
 * list, it subscribes in the background to a push channel named after the locale's language.
 */
package com.rentavo.save.free.pub;

import android.app.Application;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PubApplication extends Application {
    String locale;
    String[] localeParts;

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the Parse SDK.
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        locale = this.getResources().getConfiguration().locale.toString();
        // A locale such as "es_ES" splits into "es" and "ES". Only the first part names the push
        // channel, so a language-only locale like "es" works too.
        localeParts = locale.split("_");

        Date hoy=Calendar.getInstance().getTime();
        // Pattern "ZZZ" formats the offset as a sign and four digits, for example "+0100".
        SimpleDateFormat formatoDelTexto = new SimpleDateFormat("ZZZ");
        if (ParseInstallation.getCurrentInstallation().get("GMT") == null) {
            ParseInstallation.getCurrentInstallation().put("GMT", formatoDelTexto.format(hoy));
        }

        List<String> misChannels = ParseInstallation.getCurrentInstallation().getList("channels");
        if (misChannels == null){

            //inicializar el sistema de notificaciones
            ParsePush.subscribeInBackground(localeParts[0], new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.e("adv", "registrado correctamente");
                    } else {
                        Log.e("adv", "fallo al registrar. " + e);
                    }
                }
            });
        }
    }
}

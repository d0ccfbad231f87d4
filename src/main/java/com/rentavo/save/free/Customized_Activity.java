/*
 * Lets the user build a custom profile of screen brightness, screen-off timeout, vibration, Wi-Fi,
 * Bluetooth and mobile data, keeps it in the default shared preferences, and on save writes it to
 * the system settings and radios. onCreate binds the views, loads stored values through
 * loadSavedSettings and updateTimerSelection, then wires the listeners. Toggles commit their
 * boolean key at once through saveToggleState, while the timeout and brightness panels hold a pick
 * that only becomes the stored value when their apply icon is tapped. The save icon checks the
 * write-settings grant, reads the preferences back, applies them and moves to Modes_Activity; back
 * closes an open panel first, otherwise it leaves for Modes_Activity.
 */
package com.rentavo.save.free;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentavo.save.free.pub.cours.CoursAnuncios;
import com.facebook.appevents.AppEventsLogger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Extends CoursAnuncios, whose showBanner and showInterstitial are called from onCreate.
 */
public class Customized_Activity extends CoursAnuncios {

    /**
     * Default shared preferences, read and written under the keys "porcentaje", "vib", "wifi",
     * "datos", "bt", "tiemposeleccionado", "tiempoMomentaneo", "guardados" and "opcion"; an absent
     * boolean key is read as true everywhere in this class.
     */
    SharedPreferences prefs;
    private Typeface robotoFont;
    private ImageView brightnessIcon, timerIcon, vibrationIcon, vibrationToggle, bluetoothIcon, bluetoothToggle, wifiIcon, wifiToggle,
            dataIcon, dataToggle, saveIcon, applyIcon, applyBrightnessIcon;
    private ImageView option15Sec, option30Sec, option1Min, option2Min, option5Min, option10Min;
    private FrameLayout brightnessLayout, timerLayout, fifteenSecLayout, thirtySecLayout, oneMinLayout, twoMinLayout, fiveMinLayout, tenMinLayout;
    private SeekBar brightnessSeekBar;
    private TextView brightnessText, timerText, percentText;
    /**
     * Read by onBackPressed to decide whether back closes a panel or leaves the screen; each is
     * set when its panel is shown and cleared when it is hidden.
     */
    private boolean timerPanelOpen, brightnessPanelOpen;
    LinearLayout bannerContainer;
    /**
     * In-memory copies of the four boolean preferences, so click handlers can flip a state without
     * reading prefs. Each handler updates the preference, the toggle icon and this field together,
     * and the three must stay in step.
     */
    private boolean vibrationOn, wifiOn, dataOn, bluetoothOn;
    /**
     * Latest seek bar progress, first set by loadSavedSettings and then by onProgressChanged; it
     * is committed to "porcentaje" only by the brightness apply icon or by save.
     */
    private int brightnessPercent;
    /**
     * Captures the activity when the object is built, so the anonymous listeners can pass it where
     * a Context is needed; inside them, this is the listener.
     */
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hides the status bar so the layout fills the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Comes after requestWindowFeature because window features must be requested before
        // content is added, or the framework throws.
        setContentView(R.layout.activity_customized);

        // Must be loaded before loadSavedSettings and updateTimerSelection, which read and write
        // it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        brightnessIcon = (ImageView) findViewById(R.id.Brillo);
        timerIcon = (ImageView) findViewById(R.id.Tiempo);
        vibrationIcon = (ImageView) findViewById(R.id.Vibracion);
        vibrationToggle = (ImageView) findViewById(R.id.opcVibracion);
        bluetoothIcon = (ImageView) findViewById(R.id.Bluetooth);
        bluetoothToggle = (ImageView) findViewById(R.id.opcBluetooth);
        wifiIcon = (ImageView) findViewById(R.id.Wifi);
        wifiToggle = (ImageView) findViewById(R.id.opcWifi);
        dataIcon = (ImageView) findViewById(R.id.Datos);
        dataToggle = (ImageView) findViewById(R.id.opcDatos);
        saveIcon = (ImageView) findViewById(R.id.imgSave);
        applyIcon = (ImageView) findViewById(R.id.imgApply);
        applyBrightnessIcon = (ImageView) findViewById(R.id.applyBrillo);

        option15Sec = (ImageView) findViewById(R.id.opc15);
        option30Sec = (ImageView) findViewById(R.id.opc30);
        option1Min = (ImageView) findViewById(R.id.opc1);
        option2Min = (ImageView) findViewById(R.id.opc2);
        option5Min = (ImageView) findViewById(R.id.opc5);
        option10Min = (ImageView) findViewById(R.id.opc10);

        brightnessLayout = (FrameLayout) findViewById(R.id.flBrillo);
        timerLayout = (FrameLayout) findViewById(R.id.flTiempo);
        fifteenSecLayout = (FrameLayout) findViewById(R.id.fl15);
        thirtySecLayout = (FrameLayout) findViewById(R.id.fl30);
        oneMinLayout = (FrameLayout) findViewById(R.id.fl1);
        twoMinLayout = (FrameLayout) findViewById(R.id.fl2);
        fiveMinLayout = (FrameLayout) findViewById(R.id.fl5);
        tenMinLayout = (FrameLayout) findViewById(R.id.fl10);

        bannerContainer = (LinearLayout) findViewById(R.id.hueco_banner);
        showBanner(bannerContainer);
        // Show the interstitial every other time this screen opens
        if (Main_Activity.started){
            showInterstitial(this);
            // started is static state shared with Main_Activity, so flipping it here makes the
            // next opening take the other branch; onBackPressed also sets it to false, so the next
            // opening after back shows no interstitial.
            Main_Activity.started = false;
        } else {
            Main_Activity.started = true;
        }

        // Set the brightness text
        robotoFont = Typeface.createFromAsset(getAssets(), "roboto.ttf");
        brightnessText = (TextView) findViewById(R.id.tvBrillo);
        brightnessText.setTypeface(robotoFont);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Text size is one twentieth of the screen width in pixels, using integer division: a 1080
        // px wide screen gives 54 px text.
        brightnessText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 20);
        brightnessText.setTextColor(Color.WHITE);

        // Set the timer text
        timerText = (TextView) findViewById(R.id.tvTiempo);
        timerText.setTypeface(robotoFont);
        timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 20);
        timerText.setTextColor(Color.WHITE);

        // Set the percent text
        percentText = (TextView) findViewById(R.id.tvPorcentaje);
        percentText.setTypeface(robotoFont);
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 20);
        percentText.setTextColor(Color.WHITE);

        // Set the brightness seek bar
        brightnessSeekBar = (SeekBar) findViewById(R.id.seekBar);
        // Runs before the change listener is attached further down, so it updates neither
        // brightnessPercent nor percentText; those come from loadSavedSettings. With "porcentaje"
        // absent the bar starts at 50, the same as the first-run default.
        brightnessSeekBar.setProgress(prefs.getInt("porcentaje", 50));

        // Load the user's saved settings
        loadSavedSettings();
        updateTimerSelection();

        // Set booleans for layout expansion and set listeners
        timerPanelOpen = false;
        brightnessPanelOpen = false;

        // The icon and its toggle share the same handler, so tapping either one flips the same
        // state: the preference is committed and the icon swapped first, then the field is
        // updated.
        bluetoothIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetoothOn) {
                    saveToggleState("bt", false, bluetoothToggle);
                    bluetoothOn = false;
                } else {
                    saveToggleState("bt", true, bluetoothToggle);
                    bluetoothOn = true;
                }
            }
        });

        // Same as the Bluetooth icon handler, so both views stay interchangeable.
        bluetoothToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetoothOn) {
                    saveToggleState("bt", false, bluetoothToggle);
                    bluetoothOn = false;
                } else {
                    saveToggleState("bt", true, bluetoothToggle);
                    bluetoothOn = true;
                }
            }
        });

        // Flips "vib"; it is read back only when save runs, which decides the vibration pattern
        // from it.
        vibrationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vibrationOn) {
                    saveToggleState("vib", false, vibrationToggle);
                    vibrationOn = false;
                } else {
                    saveToggleState("vib", true, vibrationToggle);
                    vibrationOn = true;
                }
            }
        });

        vibrationToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vibrationOn) {
                    saveToggleState("vib", false, vibrationToggle);
                    vibrationOn = false;
                } else {
                    saveToggleState("vib", true, vibrationToggle);
                    vibrationOn = true;
                }
            }
        });

        // Flips "wifi"; it takes effect on the radio only when save calls setWifiEnabled.
        wifiIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wifiOn) {
                    saveToggleState("wifi", false, wifiToggle);
                    wifiOn = false;
                } else {
                    saveToggleState("wifi", true, wifiToggle);
                    wifiOn = true;
                }
            }
        });

        wifiToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wifiOn) {
                    saveToggleState("wifi", false, wifiToggle);
                    wifiOn = false;
                } else {
                    saveToggleState("wifi", true, wifiToggle);
                    wifiOn = true;
                }
            }
        });

        dataIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mobile data can be flipped only below API 21, the same bound save uses before
                // applying "datos"; from 21 on a toast is shown and the state is left unchanged.
                if (Build.VERSION.SDK_INT < 21) {
                    if (dataOn) {
                        saveToggleState("datos", false, dataToggle);
                        dataOn = false;
                    } else {
                        saveToggleState("datos", true, dataToggle);
                        dataOn = true;
                    }
                }
                else{
                    Toast.makeText(getApplicationContext(), "You can not change for this release", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dataToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT < 21) {
                    if (dataOn) {
                        saveToggleState("datos", false, dataToggle);
                        dataOn = false;
                    } else {
                        saveToggleState("datos", true, dataToggle);
                        dataOn = true;
                    }
                }
                else{
                    Toast.makeText(getApplicationContext(), "You can not change for this release", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The timer icon and timer text both open the timeout panel; the flag lets back close it
        // instead of leaving.
        timerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerPanelOpen = true;
                timerLayout.setVisibility(View.VISIBLE);
            }
        });

        timerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerPanelOpen = true;
                timerLayout.setVisibility(View.VISIBLE);
            }
        });

        // Each timeout row only stages its key in "tiempoMomentaneo" and lights its icon;
        // timerText and "tiemposeleccionado" stay unchanged until the apply icon is tapped.
        fifteenSecLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTimerOption("15sec", option15Sec);
            }
        });

        thirtySecLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTimerOption("30sec", option30Sec);
            }
        });

        oneMinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTimerOption("1min", option1Min);
            }
        });

        twoMinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTimerOption("2min", option2Min);
            }
        });

        fiveMinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTimerOption("5min", option5Min);
            }
        });

        tenMinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTimerOption("10min", option10Min);
            }
        });

        applyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty staged value falls back to 15 seconds, stored as both the staged and
                // the selected timeout.
                if (prefs.getString("tiempoMomentaneo", "").equals("")) {
                    prefs.edit().putString("tiempoMomentaneo", "15sec").commit();
                    option15Sec.setImageResource(R.mipmap.on);
                    timerText.setText("15 s");
                    prefs.edit().putString("tiemposeleccionado", "15sec").commit();
                } else {
                    // The icons were already cleared by selectTimerOption, or nothing was picked
                    // and the staged value is the selection already lit, so each case only
                    // lights its own. A value matching no case changes nothing, but the panel
                    // below still closes.
                    switch (prefs.getString("tiempoMomentaneo", "")) {
                        case "15sec":
                            option15Sec.setImageResource(R.mipmap.on);
                            timerText.setText("15 s");
                            prefs.edit().putString("tiemposeleccionado", "15sec").commit();
                            break;
                        case "30sec":
                            option30Sec.setImageResource(R.mipmap.on);
                            timerText.setText("30 s");
                            prefs.edit().putString("tiemposeleccionado", "30sec").commit();
                            break;
                        case "1min":
                            option1Min.setImageResource(R.mipmap.on);
                            timerText.setText("60 s");
                            prefs.edit().putString("tiemposeleccionado", "1min").commit();
                            break;
                        case "2min":
                            option2Min.setImageResource(R.mipmap.on);
                            timerText.setText("120 s");
                            prefs.edit().putString("tiemposeleccionado", "2min").commit();
                            break;
                        case "5min":
                            option5Min.setImageResource(R.mipmap.on);
                            timerText.setText("300 s");
                            prefs.edit().putString("tiemposeleccionado", "5min").commit();
                            break;
                        case "10min":
                            option10Min.setImageResource(R.mipmap.on);
                            timerText.setText("600 s");
                            prefs.edit().putString("tiemposeleccionado", "10min").commit();
                            break;
                    }
                }
                // The panel closes after any branch, including a staged value that matched no
                // case.
                timerLayout.setVisibility(View.GONE);
                timerPanelOpen = false;
            }
        });

        // The brightness icon and brightness text both open the brightness panel; the flag lets
        // back close it.
        brightnessIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brightnessPanelOpen = true;
                brightnessLayout.setVisibility(View.VISIBLE);
            }
        });

        brightnessText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brightnessPanelOpen = true;
                brightnessLayout.setVisibility(View.VISIBLE);
            }
        });

        // Fires for user drags and for any setProgress after this point; it only updates the field
        // and the percent label, and nothing is stored until apply or save.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brightnessPercent = progress;
                percentText.setText(brightnessPercent + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        applyBrightnessIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits the slider value and copies it to brightnessText; percentText already
                // shows it from onProgressChanged.
                prefs.edit().putInt("porcentaje", brightnessPercent).commit();
                brightnessPanelOpen = false;
                brightnessLayout.setVisibility(View.GONE);
                brightnessText.setText(brightnessPercent + "%");
            }
        });

        saveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android 6 on, writing system settings needs the user's grant. Without it
                // the settings screen for the grant opens and nothing is saved yet.
                if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(context)) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
                    return;
                }
                // Once "guardados" is non-empty, later visits take the branch of loadSavedSettings
                // that reads stored values instead of writing defaults.
                prefs.edit().putString("guardados", "si").commit();
                // "opcion" is committed as "customized" just before it is read back, so the check
                // below passes on this path.
                prefs.edit().putString("opcion", "customized").commit();
                // Commits the current slider value even when the brightness apply icon was never
                // tapped, so a moved slider is saved here too.
                prefs.edit().putInt("porcentaje", brightnessPercent).commit();
                if (prefs.getString("opcion", "").equals("customized")) {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // Vibration pattern timings in milliseconds: the first entry is the delay
                    // before starting, then vibrate and pause lengths alternate.
                    long[] pattern = {0, 100, 200, 300, 400};
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Brightness mode is set to manual before the level is written, so the level
                    // below takes effect instead of being left to automatic adjustment. Writing
                    // system settings needs the grant checked above, or putInt throws.
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    // Zero percent is written as level 1, not 0.
                    int brightness = 1;
                    if (brightnessPercent != 0) {
                        // Maps a percent to the 0–255 level, multiplying before dividing so
                        // integer division does not truncate to zero: 50 gives 12750 / 100 = 127,
                        // 100 gives 255, 1 gives 2.
                        brightness = brightnessPercent * 255 / 100;
                    }
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                    if (prefs.getBoolean("vib", true)) {
                        // With repeat index 0 the pattern would loop from its start, and cancel
                        // stops it straight away; the other branch passes -1, so the pattern plays
                        // once.
                        vibrator.vibrate(pattern, 0);
                        vibrator.cancel();
                    } else {
                        vibrator.vibrate(pattern, -1);
                    }
                    // Missing keys read as true, matching the first-run defaults written by
                    // loadSavedSettings.
                    if (prefs.getBoolean("wifi", true)) {
                        wifiManager.setWifiEnabled(true);
                    } else {
                        wifiManager.setWifiEnabled(false);
                    }
                    // Enable is called whenever the key is true; disable is called only when the
                    // adapter reports it is enabled.
                    if (prefs.getBoolean("bt", true)) {
                        bluetoothAdapter.enable();
                    } else {
                        if (bluetoothAdapter.isEnabled()) {
                            bluetoothAdapter.disable();
                        }
                    }
                    // Mobile data is applied only below API 21, the same bound as the data toggle
                    // handlers. Any reflection failure is printed and the rest of save still runs.
                    if (Build.VERSION.SDK_INT < 21) {
                        if (prefs.getBoolean("datos", true)) {
                            try {
                                enableMobileData(context, true);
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
                        } else {
                            try {
                                applyMobileDataSetting(context, false);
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
                    }
                    // Applies the committed timeout selection, not the staged one, so a pick left
                    // unapplied in the panel is ignored.
                    setScreenTimeout(prefs.getString("tiemposeleccionado", ""));
                }

                // Finishing removes this screen from the back stack, and the zero transition
                // resources switch screens without an animation.
                Intent next = new Intent(Customized_Activity.this, Modes_Activity.class);
                startActivity(next);
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }

    /**
     * Uses reflection to reach ConnectivityManager's private field "mService" and call its
     * setMobileDataEnabled(boolean). Class.forName of each object's runtime class name looks up
     * members declared on the actual class. A missing field or method surfaces as one of the
     * declared checked exceptions, which save catches.
     */
    public void enableMobileData(Context context, boolean enabled) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Class conmanClass = Class.forName(conman.getClass().getName());
        Field connectivityManagerField = conmanClass.getDeclaredField("mService");
        connectivityManagerField.setAccessible(true);
        Object connectivityManager = connectivityManagerField.get(conman);
        Class connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());
        Method setMobileDataEnabledMethod = connectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
        setMobileDataEnabledMethod.setAccessible(true);
        setMobileDataEnabledMethod.invoke(connectivityManager, enabled);
    }

    /**
     * Takes the same reflective steps as enableMobileData; save calls this one when "datos" is
     * false.
     */
    public void applyMobileDataSetting(Context context, boolean enabled) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Class conmanClass = Class.forName(conman.getClass().getName());
        Field cmField = conmanClass.getDeclaredField("mService");
        cmField.setAccessible(true);
        Object iConnectivityManager = cmField.get(conman);
        Class icmClass = Class.forName(iConnectivityManager.getClass().getName());
        Method setMobileData = icmClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
        setMobileData.setAccessible(true);
        setMobileData.invoke(iConnectivityManager, enabled);
    }

    /**
     * Maps a stored timeout key to milliseconds, for example "2min" gives 2 × 60 × 1000 = 120000.
     * An empty or unknown key takes the default branch and writes -1. Writing system settings
     * needs the grant checked in the save handler.
     */
    private void setScreenTimeout(String time) {
        switch (time) {
            case "15sec":
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
                break;
            case "30sec":
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
                break;
            case "1min":
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
                break;
            case "2min":
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
                break;
            case "5min":
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 300000);
                break;
            case "10min":
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 600000);
                break;
            default:
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        }
    }

    /**
     * While "guardados" is empty, writes first-run defaults (50 percent and all four toggles on)
     * to prefs and views. In this class only the save handler sets "guardados", so until then
     * every visit rewrites these defaults over toggles flipped on an earlier visit. Afterwards
     * stored values are read, with brightness falling back to 0 and toggles to true when a key is
     * absent.
     */
    private void loadSavedSettings() {
        if (prefs.getString("guardados", "").equals("")) {
            // Set default settings
            brightnessPercent = 50;
            prefs.edit().putInt("porcentaje", brightnessPercent).commit();
            brightnessText.setText(brightnessPercent + "%");
            percentText.setText(brightnessPercent + "%");
            prefs.edit().putBoolean("vib", true).commit();
            vibrationToggle.setImageResource(R.mipmap.on);
            vibrationOn = true;
            prefs.edit().putBoolean("wifi", true).commit();
            wifiToggle.setImageResource(R.mipmap.on);
            wifiOn = true;
            prefs.edit().putBoolean("datos", true).commit();
            dataToggle.setImageResource(R.mipmap.on);
            dataOn = true;
            prefs.edit().putBoolean("bt", true).commit();
            bluetoothToggle.setImageResource(R.mipmap.on);
            bluetoothOn = true;
        } else {
            //Load custom settings
            brightnessPercent = prefs.getInt("porcentaje", 0);
            brightnessText.setText(brightnessPercent + "%");
            percentText.setText(brightnessPercent + "%");
            if (prefs.getBoolean("vib", true)) {
                vibrationToggle.setImageResource(R.mipmap.on);
                vibrationOn = true;
            } else {
                vibrationToggle.setImageResource(R.mipmap.off);
                vibrationOn = false;
            }
            if (prefs.getBoolean("wifi", true)) {
                wifiToggle.setImageResource(R.mipmap.on);
                wifiOn = true;
            } else {
                wifiToggle.setImageResource(R.mipmap.off);
                wifiOn = false;
            }
            if (prefs.getBoolean("datos", true)) {
                dataToggle.setImageResource(R.mipmap.on);
                dataOn = true;
            } else {
                dataToggle.setImageResource(R.mipmap.off);
                dataOn = false;
            }
            if (prefs.getBoolean("bt", true)) {
                bluetoothToggle.setImageResource(R.mipmap.on);
                bluetoothOn = true;
            } else {
                bluetoothToggle.setImageResource(R.mipmap.off);
                bluetoothOn = false;
            }
        }
    }

    /**
     * Commits the key and swaps the icon but leaves the matching boolean field alone; each caller
     * sets the field right after.
     */
    private void saveToggleState(String key, boolean value, ImageView toggle) {
        prefs.edit().putBoolean(key, value).commit();
        if (value) {
            toggle.setImageResource(R.mipmap.on);
        } else {
            toggle.setImageResource(R.mipmap.off);
        }
    }

    /**
     * Clears all six timeout icons, then lights the one matching "tiemposeleccionado"; an empty
     * value is stored as "15sec" first. A value matching no case leaves every icon off and
     * timerText as the layout set it.
     */
    private void updateTimerSelection() {
        option15Sec.setImageResource(R.mipmap.off);
        option30Sec.setImageResource(R.mipmap.off);
        option1Min.setImageResource(R.mipmap.off);
        option2Min.setImageResource(R.mipmap.off);
        option5Min.setImageResource(R.mipmap.off);
        option10Min.setImageResource(R.mipmap.off);
        if (prefs.getString("tiemposeleccionado", "").equals("")) {
            prefs.edit().putString("tiemposeleccionado", "15sec").commit();
            option15Sec.setImageResource(R.mipmap.on);
            timerText.setText("15 s");
        } else {
            switch (prefs.getString("tiemposeleccionado", "")) {
                case "15sec":
                    option15Sec.setImageResource(R.mipmap.on);
                    timerText.setText("15 s");
                    break;
                case "30sec":
                    option30Sec.setImageResource(R.mipmap.on);
                    timerText.setText("30 s");
                    break;
                case "1min":
                    option1Min.setImageResource(R.mipmap.on);
                    timerText.setText("60 s");
                    break;
                case "2min":
                    option2Min.setImageResource(R.mipmap.on);
                    timerText.setText("120 s");
                    break;
                case "5min":
                    option5Min.setImageResource(R.mipmap.on);
                    timerText.setText("300 s");
                    break;
                case "10min":
                    option10Min.setImageResource(R.mipmap.on);
                    timerText.setText("600 s");
                    break;
            }
        }
        // A pick staged on an earlier visit and never applied is dropped: the staged value
        // starts as the selection shown.
        prefs.edit().putString("tiempoMomentaneo", prefs.getString("tiemposeleccionado", "")).commit();
    }

    /**
     * Turns all six icons off before lighting the tapped one, so only one shows as picked; the
     * pick is staged in "tiempoMomentaneo" and applied only by the timer apply icon.
     */
    private void selectTimerOption(String time, ImageView icon) {
        option15Sec.setImageResource(R.mipmap.off);
        option30Sec.setImageResource(R.mipmap.off);
        option1Min.setImageResource(R.mipmap.off);
        option2Min.setImageResource(R.mipmap.off);
        option5Min.setImageResource(R.mipmap.off);
        option10Min.setImageResource(R.mipmap.off);
        prefs.edit().putString("tiempoMomentaneo", time).commit();
        icon.setImageResource(R.mipmap.on);
    }

    /**
     * Paired with deactivateApp in onPause, so AppEventsLogger sees each time the screen is in the
     * foreground.
     */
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

    /**
     * With either panel open, back closes both and stays on this screen. The staged timer key and
     * icons are not reverted, so reopening the panel shows the last tap, and apply would still
     * store it. With no panel open, back returns to Modes_Activity and clears started.
     */
    @Override
    public void onBackPressed() {
        if (!timerPanelOpen && !brightnessPanelOpen) {
            Main_Activity.started = false;
            Intent next = new Intent(this, Modes_Activity.class);
            startActivity(next);
            overridePendingTransition(0, 0);
            finish();
        } else {
            timerPanelOpen = false;
            brightnessPanelOpen = false;
            timerLayout.setVisibility(View.GONE);
            brightnessLayout.setVisibility(View.GONE);
        }
    }

}

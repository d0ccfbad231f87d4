/*
 * Shows the launchable apps, one row per distinct label, in a RecyclerView with a banner, and
 * opens the system uninstall dialog for each row whose flag in selectedItems is true. onCreate
 * builds three parallel lists in one pass, and the uninstall button reads two of them by the same
 * index. Once an uninstall has been requested, onResume restarts the activity so the list is
 * rebuilt from the apps still installed. The back button and the back key both return to
 * Memoria_Activity.
 */
package com.rentavo.save.free;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentavo.save.free.pub.cours.CoursAnuncios;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.List;

public class uninstallApps_Activity extends CoursAnuncios {

    /**
     * Holds one flag per shown row. It is replaced by an empty list on each onCreate, and being
     * static it holds the state of the most recently created instance.
     */
    public static ArrayList<Boolean> selectedItems;
    /**
     * Set when uninstall dialogs are started, so that onResume reloads the list.
     */
    private Boolean uninstallPending;
    private Boolean isDuplicate;
    private ImageView backButton;
    private ImageView uninstallButton;
    LinearLayout bannerContainer;
    RecyclerView recyclerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_uninstall_apps);

        selectedItems= new ArrayList<Boolean>();
        uninstallPending=false;
        backButton= (ImageView) findViewById(R.id.imgBack);
        uninstallButton= (ImageView) findViewById(R.id.imgUninstall);
        bannerContainer = (LinearLayout)findViewById(R.id.hueco_banner);
        recyclerView = (RecyclerView)findViewById(R.id.view);

        showBanner(bannerContainer);

        // Alterna entre mostrar el anuncio y no mostrarlo en cada entrada
        if(Main_Activity.started) {
            showInterstitial(this);
            Main_Activity.started=false;
        }
        else Main_Activity.started=true;


        ArrayList<ListItem> listItems = new ArrayList<>();
        PackageManager pm=getPackageManager();
        Intent main=new Intent(Intent.ACTION_MAIN, null);
        // Queried before the launcher category is added, so it holds every activity with the MAIN
        // action, not only launcher entries.
        List<ResolveInfo> packageList=pm.queryIntentActivities(main, 0);


        //Filtrar la lista de apps para que no aparezcan duplicadas
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<String> list = new ArrayList<>();
        // This launcher query is used only as a list object: it is emptied right away and then
        // refilled with the unique entries. It is final so the uninstall listener can read it.
        final List<ResolveInfo> launcherList = pm.queryIntentActivities(main, 0);

        launcherList.clear();

        for(int i=0; i<packageList.size();i++) {

            isDuplicate=false;
            // The label is appended before the inner loop, so that loop skips the last element,
            // which is this label itself. With labels "Maps", "Clock", "Maps", the third pass
            // matches "Maps" at j=0, marks a duplicate and stops, so only the first activity with
            // a given label is shown.
            list.add(packageList.get(i).activityInfo.loadLabel(pm).toString());
            for(int j=0; j<list.size() && isDuplicate==false; j++){

                if(j<list.size()-1){ //Si no se ha llegado aún al último elemento...

                    String appName=packageList.get(i).activityInfo.loadLabel(pm).toString();
                    String listString=list.get(j);
                    if(appName.equals(listString)) {
                        isDuplicate=true;
                    }
                }
            }

            //Si no está duplicado, añadir el item y continuar.

            if(isDuplicate==false){

                ListItem li=new ListItem(
                        packageList.get(i).activityInfo.applicationInfo.loadIcon(pm),
                        packageList.get(i).activityInfo.loadLabel(pm).toString());
                listItems.add(li);

                // Items are added to all three lists together, so index i refers to the same app
                // in listItems, launcherList and selectedItems.
                launcherList.add(packageList.get(i));
                selectedItems.add(false);
            }
        }


        UninstallAdapter adapter = new UninstallAdapter(listItems, this);
        recyclerView.setAdapter(adapter);


       RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(uninstallApps_Activity.this);
        recyclerView.setLayoutManager(mLayoutManager);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(uninstallApps_Activity.this, Memoria_Activity.class));
                overridePendingTransition(0,0);
                finish();
            }
        });

        uninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               // Starts one delete dialog per checked row, all with request code 1, so several
               // checked apps open several dialogs in a row.
               for (int i = 0; i < launcherList.size(); i++) {
                    if (selectedItems.get(i)) {
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        intent.setData(Uri.parse("package:" + launcherList.get(i).activityInfo.packageName));
                        startActivityForResult(intent, 1);
                        uninstallPending=true;
                    }
               }


            }
        });

    }


    @Override
    protected void onResume(){
        super.onResume();
        AppEventsLogger.activateApp(this);
        // A restart rather than an in-place refresh rebuilds all three lists together, which drops
        // removed apps and clears every checkmark.
        if(uninstallPending){
            uninstallPending=false;
            startActivity(new Intent(uninstallApps_Activity.this, uninstallApps_Activity.class));
            overridePendingTransition(0,0);
            finish();
        };
    }


    @Override
    protected void onPause(){
        super.onPause();
        AppEventsLogger.deactivateApp(this);

    }

    @Override
    public void onBackPressed() {
        // Resetting the flag makes the next onCreate here take the else branch: no interstitial,
        // and the flag is set to true.
        Main_Activity.started=false;
        startActivity(new Intent(uninstallApps_Activity.this, Memoria_Activity.class));
        overridePendingTransition(0,0);
        finish();
    }

}

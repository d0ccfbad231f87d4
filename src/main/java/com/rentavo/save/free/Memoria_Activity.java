/*
 * Runs a storage cleanup screen with four actions: clearing app caches, deleting thumbnail
 * folders, removing duplicate files, and moving on to an uninstall screen. The cache, thumbnail
 * and duplicate buttons only record the action in selectedAction and open the emergenteLayer
 * confirmation. OK then starts one of three AsyncTasks and shows the animated pensarLayer until
 * that task's onPostExecute hides it and reports the result. The tasks share the taskState toggle
 * and the FileUtils.scanCancelled flag. DuplicateTask fills the shared files list, and
 * deleteSelected then deletes every entry that scan marked as selected.
 */
package com.rentavo.save.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rentavo.save.free.pub.cours.CoursAnuncios;
import com.facebook.appevents.AppEventsLogger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * showBanner and showInterstitial are not declared here, so they come from CoursAnuncios or one of
 * its parents.
 */
public class Memoria_Activity extends CoursAnuncios {

    private ImageView clearCacheButton;
    private ImageView uninstallAppsButton;
    private ImageView removeThumbnailsButton;
    private ImageView removeDuplicatesButton;

    /**
     * True while the emergenteLayer confirmation is open; onBackPressed checks it first so back
     * closes that layer before anything else.
     */
    private Boolean confirmPending;
    private FrameLayout emergenteLayer;
    private FrameLayout pensarLayer;
    /**
     * Holds "cache", "thumbnails", "duplicated" or the initial empty string, and is read only by
     * the OK button's switch.
     */
    private String selectedAction;
    private ImageView cleanupImage;
    private ImageView cancelButton;
    private ImageView okButton;
    private ImageView emergenteButton;

    private ImageView pensarImage;
    /**
     * True while pensarLayer is shown; each task's result handler clears it, and onBackPressed
     * clears it when it hides the overlay early.
     */
    private Boolean working;
    /**
     * Set on the first tap of the uninstall button so a second tap during the transition cannot
     * start the uninstall screen twice.
     */
    private Boolean uninstalling;
    /**
     * One toggle shared by all three task starters: 0 means a tap starts a task, 1 means the next
     * tap only raises FileUtils.scanCancelled.
     */
    private int taskState;
    private DuplicateTask duplicateTask;
    private CacheTask cacheTask;
    private ThumbnailTask thumbnailTask;
    /**
     * Created on the first cache run and reused afterwards as the callback for the
     * freeStorageAndNotify request.
     */
    private FreeStorageObserver observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only works before content is added, so it must stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_memoria);

        confirmPending = false;
        selectedAction = "";
        uninstalling = false;
        working = false;

        clearCacheButton = findViewById(R.id.clearCache);
        uninstallAppsButton = findViewById(R.id.uninstallApps);
        removeThumbnailsButton = findViewById(R.id.removeThumbnails);
        removeDuplicatesButton = findViewById(R.id.removeDuplicated);
        cleanupImage = findViewById(R.id.imgCleanup);
        cancelButton = findViewById(R.id.imgCancel);
        okButton = findViewById(R.id.imgOK);
        emergenteButton = findViewById(R.id.Emergente);
        emergenteLayer = findViewById(R.id.flEmergente);
        pensarLayer = findViewById(R.id.flPensar);
        pensarImage = findViewById(R.id.imgPensar);
        bannerContainer = findViewById(R.id.hueco_banner);

        // The animation drawable is read back from the view background because the cast needs the
        // instance the view actually draws.
        pensarImage.setBackgroundResource(R.drawable.pensar);
        pensarAnimation = (AnimationDrawable) pensarImage.getBackground();
        pensarAnimation.start();

        showBanner(bannerContainer);
        // the interstitial is shown on every other visit
        if (Main_Activity.started) {
            showInterstitial(this);
            Main_Activity.started = false;
        }
        else{
            Main_Activity.started = true;
        }

        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opening the confirmation changes no files; it only records the action and shows
                // its picture until OK or cancel is pressed.
                confirmPending = true;
                emergenteLayer.setVisibility(View.VISIBLE);
                cleanupImage.setImageResource(R.mipmap.clear_cache);
                selectedAction = "cache";
            }
        });

        uninstallAppsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This action has no confirmation step; it replaces this screen with
                // uninstallApps_Activity, and the zero transition animations make the switch
                // instant.
                if(!uninstalling) {
                    uninstalling = true;
                    startActivity(new Intent(Memoria_Activity.this, uninstallApps_Activity.class));
                    overridePendingTransition(0, 0);
                    finish();
                }
            }
        });

        removeThumbnailsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmPending = true;
                emergenteLayer.setVisibility(View.VISIBLE);
                cleanupImage.setImageResource(R.mipmap.remove_thumbnails);
                selectedAction = "thumbnails";
            }
        });

        removeDuplicatesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmPending = true;
                emergenteLayer.setVisibility(View.VISIBLE);
                cleanupImage.setImageResource(R.mipmap.remove_duplicated);
                selectedAction = "duplicated";
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmPending = false;
                emergenteLayer.setVisibility(View.GONE);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An unknown action falls to the default case, but the progress overlay is still
                // shown below.
                switch (selectedAction) {
                    case "cache":
                        startCacheClear();
                        break;
                    case "thumbnails":
                        startThumbnailClear();
                        break;
                    case "duplicated":
                        startDuplicateScan();
                        break;
                    default:
                        break;
                }
                // The overlay is raised right after the task starts and stays up until the task's
                // result handler, or back, hides it.
                showProgress();
                confirmPending = false;
                emergenteLayer.setVisibility(View.GONE);
            }
        });

        emergenteButton.setOnClickListener(new View.OnClickListener() {
            // The empty listener makes the view clickable, so taps on the popup are consumed and
            // do not fall through to the buttons underneath.
            public void onClick(View v) {}
        });

        pensarLayer.setOnClickListener(new View.OnClickListener() {
            // Same for the progress layer: while it is visible, taps on it cannot reach the action
            // buttons.
            public void onClick(View v) {}
        });
    }

    /**
     * Restarts the animation from a freshly read background so the spinner runs each time the
     * overlay opens.
     */
    private void showProgress(){
        working = true;
        pensarLayer.setVisibility(View.VISIBLE);
        pensarImage.setBackgroundResource(R.drawable.pensar);
        pensarAnimation = (AnimationDrawable) pensarImage.getBackground();
        pensarAnimation.start();
    }

    /**
     * Deletes the entries of files marked selected, which DuplicateTask sets on every copy after
     * the first of each group, and reports the space freed.
     */
    private void deleteSelected() {
        // The selected check covers an empty list too: with no entries or no selected entry, the
        // else branch only shows a toast and closes the overlay.
        boolean selected = false;
        for (FileEntry f: files) {
            if(f.isSelected()){selected = true;}
        }
        if (Memoria_Activity.this.files.size()>0 && selected) {
            // A raw AsyncTask, so doInBackground and onPostExecute take Object and cast; execute
            // passes an empty Void array, which makes the cast in doInBackground hold.
            new AsyncTask() {
                // Both counters live in the task instance, so they are written on the worker
                // thread and read in the result handler after it finishes.
                long freedBytes = 0;
                int deletedCount = 0;

                protected Boolean deleteFiles(Void... args) {
                    boolean deletedAll = true;
                    // Runs on the worker thread and removes deleted entries from the shared files
                    // list as it goes.
                    for (int i = 0; i < files.size(); i++) {
                        FileEntry file = files.get(i);
                        if (file.isSelected()) {
                            File delFile = new File(file.getPath());
                            if (delFile.delete()) {
                                // Only files whose delete succeeded add their recorded size, so
                                // freedBytes counts space actually removed.
                                freedBytes = freedBytes + file.getSize();
                                files.remove(file);
                                // the next entry has moved into this index
                                i--;
                                deletedCount = deletedCount + 1;
                            } else {
                                // The first failed delete stops the loop; later selected files
                                // stay on disk and in the list, and the false result drops the
                                // file count from the message.
                                deletedAll = false;
                                break;
                            }
                        }
                    }

                    // update the MediaStore to make sure these entries don't show up any more
                    if (Build.VERSION.SDK_INT>=19){
                        // KitKat and above
                        Intent scanIntent  = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        // Both branches refresh the whole external storage root rather than each
                        // deleted path.
                        File file = Environment.getExternalStorageDirectory();
                        scanIntent.setData(Uri.fromFile(file));
                        getApplicationContext().sendBroadcast(scanIntent);
                    }
                    else{
                        // Below KitKat
                        getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    }

                    return deletedAll;
                }

                protected void showDeleteResult(Boolean result) {
                    String message;

                    // Integer division truncates each unit, for example 5000 bytes gives 5000 /
                    // 1024 = 4 KB and 1536000 bytes gives 1 MB; 1024 * 1024 * 1024 still fits in
                    // an int.
                    if (freedBytes < 1024) {
                        message = freedBytes + " B " + getResources().getString(R.string.info_delete_duplicates_size);
                    } else if (freedBytes < 1024 * 1024) {
                        message = (freedBytes / 1024) + " KB " + getResources().getString(R.string.info_delete_duplicates_size);
                    } else if (freedBytes < 1024 * 1024 * 1024) {
                        message = (freedBytes / (1024 * 1024)) + " MB " + getResources().getString(R.string.info_delete_duplicates_size);
                    } else {
                        message = (freedBytes / (1024 * 1024 * 1024)) + " GB " + getResources().getString(R.string.info_delete_duplicates_size);
                    }

                    // The number of deleted files is appended only when every selected file was
                    // deleted.
                    if (result) {
                        message = message + ". " + deletedCount + " " + getResources().getString(R.string.info_delete_duplicates_file);
                    }

                    working = false;
                    pensarAnimation.stop();
                    pensarLayer.setVisibility(View.GONE);

                    // Show AlertDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(Memoria_Activity.this);
                    builder.setMessage(message);
                    builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The dialog is built but skipped when the screen is already finishing,
                    // because it would have no window to attach to.
                    if (!isFinishing()) {
                        builder.show();
                    }
                    super.onPostExecute(result);
                }

                protected Object doInBackground(Object[] params) {
                    return deleteFiles((Void[]) params);
                }

                protected void onPostExecute(Object result) {
                    showDeleteResult((Boolean) result);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.list_duplicates_empty), Toast.LENGTH_SHORT).show();
                }
            }.execute(new Void[0]);
        }
        else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.list_duplicates_empty), Toast.LENGTH_SHORT).show();
            working = false;
            pensarAnimation.stop();
            pensarLayer.setVisibility(View.GONE);
        }
    }

    /**
     * A first tap starts the scan; a tap while taskState is 1 only requests cancellation, and the
     * running task stops at its next scanCancelled check.
     */
    private void startDuplicateScan(){
        if (taskState==0){
            duplicateTask = new DuplicateTask();
            duplicateTask.execute();
            taskState = 1;
        }
        else{
            FileUtils.scanCancelled = true;
            taskState = 0;
        }
    }

    /**
     * Same toggle as the duplicate scan, and it shares taskState with it, so cancelling one task's
     * run with this starter is possible.
     */
    private void startCacheClear(){
        if (taskState==0){
            cacheTask = new CacheTask();
            cacheTask.execute();
            taskState = 1;
        }
        else{
            FileUtils.scanCancelled = true;
            taskState = 0;
        }
    }

    /**
     * Same start-or-cancel toggle, on the same shared taskState.
     */
    private void startThumbnailClear(){
        if (taskState==0){
            thumbnailTask = new ThumbnailTask();
            thumbnailTask.execute();
            taskState = 1;
        }
        else{
            FileUtils.scanCancelled = true;
            taskState = 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // activateApp here and deactivateApp in onPause are paired, so app event sessions follow
        // the screen's foreground time.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onBackPressed() {
        // Back unwinds in order: an open confirmation first, then the progress overlay, and only
        // then the screen itself.
        if (confirmPending){
            confirmPending = false;
            emergenteLayer.setVisibility(View.GONE);
        }
        else if (working){
            // Only hides the overlay. The running task is not cancelled and still shows its result
            // dialog while this screen stays open.
            working = false;
            pensarAnimation.stop();
            pensarLayer.setVisibility(View.GONE);
        }
        else{
            // Resetting the static flag makes the next visit to this screen skip the interstitial.
            Main_Activity.started = false;
            startActivity(new Intent(Memoria_Activity.this, Pantalla2_Activity.class));
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Finds every folder named thumbnails under /mnt, adds up its size, and deletes it, publishing
     * its position as it goes.
     */
    private class ThumbnailTask extends AsyncTask<Void, Integer, Void> {
        String statusText = "";
        long totalBytes = 0;

        protected Void scanThumbnails(Void... params) {
            // progress holds the current index and the total; the same array is published on every
            // update.
            Integer[] progress = new Integer[2];
            progress[0] = 0;
            progress[1] = 0;
            statusText = getResources().getString(R.string.check_thumbnails);
            publishProgress(progress);

            ArrayList<File> thumbs = new ArrayList<File>();
            // The search result decides the total published in progress[1].
            FileUtils.findFilesByName(thumbs, new File("/mnt"), "thumbnails");

            statusText = getResources().getString(R.string.clear_thumbnails);
            progress[1] = thumbs.size();
            for (File f : thumbs) {
                // Cancelling does not leave the loop; the remaining folders are only skipped, so
                // none of them is measured or deleted.
                if (!FileUtils.scanCancelled) {
                    // indexOf scans the list for each folder, so the index costs linear time per
                    // step and returns the first equal entry.
                    progress[0] = thumbs.indexOf(f);
                    publishProgress(progress);
                    // The size is read before deleting, because the folder would be gone
                    // afterwards.
                    totalBytes = totalBytes + FileUtils.folderSize(f);
                    FileUtils.deleteRecursive(f);
                }
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            reportProgress(progress);
        }

        protected void onPostExecute(Void result) {
            // The shared cancel flag is cleared so the next task started from this screen does not
            // stop immediately.
            FileUtils.scanCancelled = false;
            // A screen left with back while the task ran can show no dialog any more.
            if (!isFinishing()) {
                working = false;
                pensarAnimation.stop();
                pensarLayer.setVisibility(View.GONE);

                // taskState goes back to 0 only inside this branch, so a screen that is finishing
                // keeps it at 1.
                taskState = 0;

                String message = "";

                // Same truncating unit choice as deleteSelected but without spaces, for example
                // 2048 bytes gives 2KB.
                if (totalBytes < 1024) {
                    message = totalBytes + "B";
                } else if (totalBytes < 1024 * 1024) {
                    message = (totalBytes / 1024) + "KB";
                } else if (totalBytes < 1024 * 1024 * 1024) {
                    message = (totalBytes / (1024 * 1024)) + "MB";
                } else {
                    message = (totalBytes / (1024 * 1024 * 1024)) + "GB";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Memoria_Activity.this);
                builder.setTitle(getResources().getString(R.string.info_delete_thumbs_title));
                builder.setMessage(getResources().getString(R.string.info_delete_thumbs_msg2) + message);
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
            super.onPostExecute(result);
        }

        protected void reportProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return scanThumbnails(params);
        }
    }

    /**
     * Walks every launcher activity, deletes the internal and external cache folders of its
     * package, then asks the package manager through reflection to free storage.
     */
    private class CacheTask extends AsyncTask<Void, Integer, Void> {
        String statusText = "";
        long totalBytes = 0;

        protected Void clearCaches(Void... params) {
            Integer[] progress = new Integer[2];
            progress[0] = 0;
            progress[1] = 0;
            PackageManager packMan = getApplicationContext().getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // A package with more than one launcher activity is visited once per activity; the
            // later visits find caches already emptied.
            List<ResolveInfo> pkgAppsList = packMan.queryIntentActivities(mainIntent, 0);

            progress[1] = pkgAppsList.size();
            for (ResolveInfo f : pkgAppsList) {
                if (!FileUtils.scanCancelled) {
                    progress[0] = pkgAppsList.indexOf(f);
                    statusText = "(" + progress[0] + " / " + progress[1] + ")     " + f.activityInfo.loadLabel(packMan);
                    try {
                        // The package context of another app gives access to its cache directory
                        // paths; a missing package or refused access is printed and the loop moves
                        // on.
                        Context appCtx = getApplicationContext().createPackageContext(f.activityInfo.packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                        File cache = appCtx.getCacheDir();
                        File externalCache = appCtx.getExternalCacheDir();
                        // The internal cache is deleted without measuring it, so only external
                        // cache folders add to totalBytes.
                        if (cache != null && cache.isDirectory()) {
                            FileUtils.deleteRecursive(cache);
                        }
                        if (externalCache != null && externalCache.isDirectory()) {
                            totalBytes = totalBytes + FileUtils.folderSize(externalCache);
                            FileUtils.deleteRecursive(externalCache);
                        }
                    } catch (PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                    // Progress is published only for packages handled while not cancelled.
                    publishProgress(progress);
                }
            }
            // Runs even after a cancel, so the system storage request is always made once the loop
            // ends.
            if (observer == null) {
                observer = new FreeStorageObserver();
            }
            PackageManager pm = getApplicationContext().getPackageManager();

            // ask the system to trim app caches through the hidden freeStorageAndNotify call
            Class<?>[] clazzParams = { long.class, PackageDataObserver.class };
            try {
                // freeStorageAndNotify is looked up by name on the runtime class with the long and
                // observer parameter types; if no such method exists, NoSuchMethodException is
                // printed and nothing else happens.
                Method freeStorageAndNotify = pm.getClass().getMethod("freeStorageAndNotify", clazzParams);
                try {
                    // Long.MAX_VALUE asks for as much free space as possible, and the call returns
                    // without waiting for FreeStorageObserver.
                    freeStorageAndNotify.invoke(pm, Long.MAX_VALUE, observer);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            reportProgress(progress);
        }

        protected void onPostExecute(Void result) {
            FileUtils.scanCancelled = false;
            // A screen left with back while the task ran can show no dialog any more.
            if (!isFinishing()) {
                working = false;
                pensarAnimation.stop();
                pensarLayer.setVisibility(View.GONE);

                taskState = 0;

                String message = "";

                if (totalBytes < 1024) {
                    message = totalBytes + "B";
                } else if (totalBytes < 1024 * 1024) {
                    message = (totalBytes / 1024) + "KB";
                } else if (totalBytes < 1024 * 1024 * 1024) {
                    message = (totalBytes / (1024 * 1024)) + "MB";
                } else {
                    message = (totalBytes / (1024 * 1024 * 1024)) + "GB";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Memoria_Activity.this);
                builder.setTitle(getResources().getString(R.string.info_delete_thumbs_title));
                // The message adds the measured external cache size, truncated to one unit in the
                // same way as the thumbnail result.
                builder.setMessage(getResources().getString(R.string.info_delete_thumbs_msg1) + message + "\n");
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
            super.onPostExecute(result);
        }

        protected void reportProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return clearCaches(params);
        }
    }

    /**
     * Its callback is empty, so the per-package outcome of the storage request is not used.
     */
    private class FreeStorageObserver extends PackageDataObserver.PackageDataObserverStub {
        @Override
        public void onPackageDataCleared(final String packageName, final boolean succeeded) {
        }
    }

    /**
     * Finds files under /mnt whose size and MD5 digest match another file, keeps the first of each
     * group and marks the rest selected; onPostExecute then passes them to deleteSelected.
     */
    public class DuplicateTask extends AsyncTask<Void, Integer, Void> {
        private String statusText = "";

        protected Void scanDuplicates(Void... params) {
            Integer[] progress = new Integer[2];
            progress[0] = 0;
            progress[1] = 0;
            // The list is shared with the activity and refilled from scratch, so entries from an
            // earlier scan never mix with this one.
            Memoria_Activity.this.files.clear();
            ArrayList<FileEntry> filtered = new ArrayList<FileEntry>();

            statusText = getResources().getString(R.string.files_sdcard);
            publishProgress(progress);
            FileUtils.collectFiles(Memoria_Activity.this.files, new File("/mnt"), true);

            if (!FileUtils.scanCancelled) {
                // Sorting by size, largest first, brings equal sizes next to each other for the
                // pass that follows.
                Collections.sort(files, new Comparator<FileEntry>() {
                    @Override
                    public int compare(FileEntry f1, FileEntry f2) {
                        return compareBySize(f1, f2);
                    }

                    public int compareBySize(FileEntry f1, FileEntry f2) {
                        if (f1.getSize() > f2.getSize()) {
                            return -1;
                        } else if (f1.getSize() < f2.getSize()) {
                            return 1;
                        }
                        return 0;
                    }
                });
            }

            // keep only files that share their size with a neighbour
            progress[1] = files.size();
            // Tracks whether the previous pair differed, so the first file of a run is added once.
            // For sizes 9,7,7,7,3 the pass adds files 1, 2 and 3, the three 7s, and drops the 9
            // and the 3.
            boolean previousDiffered = true;
            for (int aux = 1; aux < Memoria_Activity.this.files.size() && !FileUtils.scanCancelled; aux = aux + 1) {
                if (!FileUtils.scanCancelled) {
                    if (Memoria_Activity.this.files.get(aux).getSize() == Memoria_Activity.this.files.get(aux - 1).getSize()) {
                        if (previousDiffered) {
                            filtered.add(Memoria_Activity.this.files.get(aux - 1));
                        }
                        filtered.add(Memoria_Activity.this.files.get(aux));
                        previousDiffered = false;
                    } else {
                        previousDiffered = true;
                    }
                    progress[0] = aux;
                    statusText = getResources().getString(R.string.files_same_size_sdcard) + (aux + 1) + " / " + Memoria_Activity.this.files.size();
                    publishProgress(progress);
                }
            }
            Memoria_Activity.this.files.clear();
            Memoria_Activity.this.files.addAll(filtered);
            filtered.clear();
            progress[1] = Memoria_Activity.this.files.size();
            int i = 0;
            // publishProgress is in the update clause, so it fires after each hashed file but not
            // after a cancel break.
            for (Iterator<FileEntry> iterator = Memoria_Activity.this.files.iterator(); iterator.hasNext(); publishProgress(progress)) {
                FileEntry file = iterator.next();
                if (FileUtils.scanCancelled) {
                    break;
                }
                i = i + 1;
                // The name field is overwritten with the file's MD5 digest; the later passes
                // compare names as digests.
                file.setName(FileUtils.computeMd5(new File(file.getPath())));
                progress[0] = i;
                statusText = getResources().getString(R.string.files_info_sdcard) + i + " / " + Memoria_Activity.this.files.size();
            }

            if (!FileUtils.scanCancelled) {
                Collections.sort(files, new Comparator<FileEntry>() {
                    @Override
                    public int compare(FileEntry f1, FileEntry f2) {
                        return compareByName(f1, f2);
                    }

                    public int compareByName(FileEntry f1, FileEntry f2) {
                        // A null digest is replaced by the path, so compareTo cannot fail and that
                        // file only matches entries with the same string.
                        if (f1.getName() == null) {
                            f1.setName(f1.getPath());
                        }
                        if (f2.getName() == null) {
                            f2.setName(f2.getPath());
                        }
                        return f1.getName().compareTo(f2.getName());
                    }
                });

                // Collections.sort is stable, so this size sort keeps the digest order within each
                // size, leaving equal size and digest next to each other.
                Collections.sort(files, new Comparator<FileEntry>() {
                    @Override
                    public int compare(FileEntry f1, FileEntry f2) {
                        return compareBySize(f1, f2);
                    }

                    public int compareBySize(FileEntry f1, FileEntry f2) {
                        if (f1.getSize() > f2.getSize()) {
                            return -1;
                        } else if (f1.getSize() < f2.getSize()) {
                            return 1;
                        }
                        return 0;
                    }
                });

                Collections.sort(files, new Comparator<FileEntry>() {
                    @Override
                    public int compare(FileEntry f1, FileEntry f2) {
                        return compareByNameAndModified(f1, f2);
                    }

                    public int compareByNameAndModified(FileEntry f1, FileEntry f2) {
                        // Within one digest this orders the older file first; any two files with
                        // different digests compare as equal.
                        if (f1.getName().equals(f2.getName()) && f1.getModified() < f2.getModified()) {
                            return -1;
                        } else if (f1.getName().equals(f2.getName()) && f1.getModified() > f2.getModified()) {
                            return 1;
                        }
                        return 0;
                    }
                });
            }


            // the first file of each identical group stays visible, the copies are hidden
            progress[1] = Memoria_Activity.this.files.size();
            // A match needs both an equal digest and an equal size. Single files drop out, because
            // only group members are copied to filtered.
            for (int j = 1; j < Memoria_Activity.this.files.size(); j++) {
                if (FileUtils.scanCancelled) {
                    break;
                }
                if (Memoria_Activity.this.files.get(j).getName().equals(Memoria_Activity.this.files.get(j - 1).getName()) &&
                        Memoria_Activity.this.files.get(j).getSize() == Memoria_Activity.this.files.get(j - 1).getSize()) {
                    // Hidden files are not added again, so a group of A, B, C adds A once at j=1
                    // and then B and C.
                    if (Memoria_Activity.this.files.get(j - 1).isVisible()) {
                        filtered.add(Memoria_Activity.this.files.get(j - 1));
                    }
                    Memoria_Activity.this.files.get(j).setVisible(false);

                    if (Memoria_Activity.this.files.get(j - 1).isVisible()) {
                        // Each copy's hash field ends up holding the path of the group's first
                        // file: B takes A's path directly, and C copies it from B.
                        Memoria_Activity.this.files.get(j).setHash(Memoria_Activity.this.files.get(j - 1).getPath());
                    } else {
                        Memoria_Activity.this.files.get(j).setHash(Memoria_Activity.this.files.get(j - 1).getHash());
                    }
                    filtered.add(Memoria_Activity.this.files.get(j));
                }
                progress[0] = j;
                statusText = getResources().getString(R.string.files_same_sdcard) + (j + 1) + " / " + Memoria_Activity.this.files.size();
                publishProgress(progress);
            }
            Memoria_Activity.this.files.clear();
            Memoria_Activity.this.files.addAll(filtered);
            filtered.clear();

            if (!FileUtils.scanCancelled) {
                // The colour alternates per visible file, and each hidden copy that follows takes
                // that file's colour. For A visible, B hidden, D visible, E hidden, A and B get
                // DKGRAY while D and E get background_light.
                int bckColor = android.R.color.background_light;
                for (Iterator<FileEntry> iterator = Memoria_Activity.this.files.iterator(); iterator.hasNext(); ) {
                    FileEntry file = iterator.next();
                    if (FileUtils.scanCancelled) {
                        break;
                    }
                    if (!file.isVisible()) {
                        // Every hidden copy is selected here, which is how deleteSelected knows
                        // what to delete; the first file of each group stays unselected.
                        file.setSelected(true);
                        file.setIndex(bckColor);
                        continue;
                    }

                    if (bckColor == android.R.color.background_light) {
                        bckColor = Color.DKGRAY;
                    } else if (bckColor == Color.DKGRAY) {
                        bckColor = android.R.color.background_light;
                    }

                    file.setIndex(bckColor);
                }
            }

            // The final zero progress resets the published counters once the scan ends.
            progress[0] = 0;
            progress[1] = 0;
            publishProgress(progress);
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            reportProgress(progress);
        }

        protected void onPostExecute(Void result) {
            FileUtils.scanCancelled = false;
            // deleteSelected is called whatever the outcome, so after a scan the selected copies
            // are deleted without a further confirmation.
            if (getApplicationContext() != null) {
                taskState = 0;
            }
            deleteSelected();
            super.onPostExecute(result);
        }

        protected void reportProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return scanDuplicates(params);
        }
    }

    /**
     * Written by DuplicateTask on its worker thread and by deleteSelected's task, and read by
     * deleteSelected on the main thread.
     */
    private ArrayList<FileEntry> files = new ArrayList<FileEntry>();
    Context context = this;
    LinearLayout bannerContainer;
    /**
     * Reassigned each time the overlay opens, and stopped by each task's result handler and by
     * back.
     */
    AnimationDrawable pensarAnimation;
}

/*
 * Tests the memory screen's cleanup jobs: clearing app caches, removing thumbnail folders and
 * removing duplicate files. Each job is started by a button, confirmed in a popup and run as an
 * AsyncTask that reports in an alert dialog. Setup empties /mnt and runs AsyncTasks inline, so a
 * job ends during the confirm click and only its UI posts wait on the main looper. The order in
 * which back closes overlays, the uninstall link and the package-data observer's binder dispatch
 * are checked as well.
 */
package com.rentavo.save.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/** The cleanup jobs scan /mnt: these tests write only to the private tmpfs that .ci/run mounts there. */
@RunWith(RobolectricTestRunner.class)
public class MemoriaScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void emptyPrivateMnt() throws IOException {
        String mounts = new String(Files.readAllBytes(Paths.get("/proc/self/mounts")), "UTF-8");
        // This check must pass before the walk below deletes every entry under /mnt.
        assertTrue("/mnt must be the private tmpfs that .ci/run mounts", mounts.contains(" /mnt tmpfs "));
        Path mnt = Paths.get("/mnt");
        try (Stream<Path> walk = Files.walk(mnt)) {
            // Reverse path order visits children before their parents, so each folder is already
            // empty when it is deleted. /mnt itself is kept.
            walk.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(mnt)).forEach(p -> p.toFile().delete());
        }
        // Runs AsyncTask work on the calling thread. The reset after each test restores the real
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void realExecutor() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Setting the modification time lets a test decide which copy counts as the oldest.
     */
    private static File write(File file, String content, long modified) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        file.setLastModified(modified);
        return file;
    }

    /**
     * Clicks an action, confirms the popup, then idles the main looper so the task's result
     * reaches the UI. The busy overlay must be hidden by then.
     */
    private static Memoria_Activity run(int action) {
        Memoria_Activity screen = Robolectric.buildActivity(Memoria_Activity.class).setup().get();
        screen.findViewById(action).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.flEmergente).getVisibility());
        screen.findViewById(R.id.imgOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.findViewById(R.id.flPensar).getVisibility());
        return screen;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void clearCacheEmptiesTheAppCachesAndLogsTheMissingHiddenMethod() throws IOException {
        File internal = write(new File(context.getCacheDir(), "a/internal.bin"), "12345", 0);
        // A string of 2048 zero chars encodes to 2048 UTF-8 bytes. Together with the 5-byte
        // internal file that makes 2053 bytes, reported as 2KB.
        File external = write(new File(context.getExternalCacheDir(), "external.bin"), new String(new char[2048]), 0);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The hidden freeStorageAndNotify lookup is expected to fail here and be logged to
        // System.err, which is restored in finally even if the run throws. The app caches must
        // still be emptied.
        System.setErr(new PrintStream(log, true));
        try {
            run(R.id.clearCache);
        } finally {
            System.setErr(err);
        }
        assertFalse(internal.exists());
        assertFalse(external.exists());
        assertEquals("Cache cleared: 2KB\n", dialogMessage());
        assertTrue(log.toString().contains("NoSuchMethodException"));
        assertTrue(log.toString().contains("freeStorageAndNotify"));
    }

    @Test
    public void removeThumbnailsDeletesOnlyThumbnailFoldersAndGivesTheirSize() throws IOException {
        // Thumbnail folders on different mounts are deleted whole. Their 100 + 300 bytes give the
        // 400B total, and the photo outside them stays.
        File first = write(new File("/mnt/sdcard/DCIM/.thumbnails/1.jpg"), new String(new char[100]), 0).getParentFile();
        File second = write(new File("/mnt/media/Pictures/Thumbnails/sub/2.jpg"), new String(new char[300]), 0).getParentFile();
        File photo = write(new File("/mnt/sdcard/DCIM/photo.jpg"), "photo", 0);

        run(R.id.removeThumbnails);
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertTrue(photo.exists());
        assertEquals("Thumbnails removed: 400B", dialogMessage());
    }

    @Test
    public void removeDuplicatesKeepsTheOldestCopy() throws IOException {
        File oldest = write(new File("/mnt/sdcard/a.txt"), "same", 1000000000000L);
        File copy = write(new File("/mnt/sdcard/Download/b.txt"), "same", 1100000000000L);
        File newest = write(new File("/mnt/media/c.txt"), "same", 1200000000000L);
        File other = write(new File("/mnt/media/d.txt"), "diff", 1300000000000L);

        run(R.id.removeDuplicated);
        assertTrue(oldest.exists());
        assertFalse(copy.exists());
        assertFalse(newest.exists());
        assertTrue(other.exists());
        // The two newer copies of the 4-byte content go, freeing 8 B. The oldest copy and the
        // different file stay.
        assertEquals("8 B freed. 2 duplicate files deleted", dialogMessage());

        ShadowAlertDialog.reset();
        // A second run finds nothing, so it shows a toast instead of a dialog.
        run(R.id.removeDuplicated);
        assertEquals("No duplicate files found", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void overlaysCloseOneAtATime() {
        Memoria_Activity screen = Robolectric.buildActivity(Memoria_Activity.class).setup().get();
        screen.findViewById(R.id.clearCache).performClick();
        screen.findViewById(R.id.imgCancel).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.flEmergente).getVisibility());

        screen.findViewById(R.id.removeThumbnails).performClick();
        // Back first closes the confirm popup. After confirming, back hides the busy overlay
        // without leaving, and only the next back returns home.
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.flEmergente).getVisibility());
        screen.findViewById(R.id.removeThumbnails).performClick();
        screen.findViewById(R.id.imgOK).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.flPensar).getVisibility());
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.flPensar).getVisibility());
        assertNull(TestScreens.nextScreen(screen));
        screen.onBackPressed();
        assertEquals(Pantalla2_Activity.class.getName(), TestScreens.nextScreen(screen));
        // The task still ends, but the screen it would show its dialog on is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        screen = Robolectric.buildActivity(Memoria_Activity.class).setup().get();
        screen.findViewById(R.id.uninstallApps).performClick();
        assertEquals(uninstallApps_Activity.class.getName(), TestScreens.nextScreen(screen));
    }

    @Test
    public void observerTransactionReachesOnPackageDataCleared() throws Exception {
        // Builds the parcel a caller would send: interface token, package name, then 1 for
        // succeeded. It is rewound before transact reads it.
        final Object[] cleared = new Object[2];
        PackageDataObserver.PackageDataObserverStub observer = new PackageDataObserver.PackageDataObserverStub() {
            @Override
            public void onPackageDataCleared(String packageName, boolean succeeded) {
                cleared[0] = packageName;
                cleared[1] = succeeded;
            }
        };
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("android.content.pm.IPackageDataObserver");
        data.writeString("com.example.app");
        data.writeInt(1);
        data.setDataPosition(0);
        // The first call code is dispatched to onPackageDataCleared, with the int read back as
        // true.
        assertTrue(observer.transact(IBinder.FIRST_CALL_TRANSACTION, data, Parcel.obtain(), 0));
        assertEquals("com.example.app", cleared[0]);
        assertEquals(true, cleared[1]);
    }
}

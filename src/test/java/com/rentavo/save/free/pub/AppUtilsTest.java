/*
 * Robolectric tests of the static helpers in AppUtils. Each test sets up one input source and
 * calls one helper: a shadowed system service, a JSON array, an in-memory stream, or a local HTTP
 * server. The helpers covered are network readiness, JSON-to-array conversion, joining text read
 * from a stream or a URL, launcher activity detection, and foreground package lookup. The shared
 * context is the Robolectric application, and activeNetwork is the one helper the tests share.
 */
package com.rentavo.save.free.pub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A negative type clears the active network to null; any other type installs a connected
     * NetworkInfo of that type.
     */
    private void activeNetwork(int type) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void isNetworkReadyCountsMobileOnlyWhenWifiIsNotRequired() {
        activeNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(AppUtils.isNetworkReady(context, true));
        // Mobile counts only when the second argument is false; with it true, mobile is rejected
        // and only wifi passes.
        activeNetwork(ConnectivityManager.TYPE_MOBILE);
        assertTrue(AppUtils.isNetworkReady(context, false));
        assertFalse(AppUtils.isNetworkReady(context, true));
        // With no active network at all, readiness is false even when wifi is not required.
        activeNetwork(-1);
        assertFalse(AppUtils.isNetworkReady(context, false));
    }

    @Test
    public void jsonArrayToArrayTypesTheElements() throws Exception {
        String[] strings = AppUtils.jsonArrayToArray(new JSONArray("[\"a\",\"b\"]"), String.class);
        assertArrayEquals(new String[] {"a", "b"}, strings);
        // A null array gives null, not an empty array.
        assertNull(AppUtils.jsonArrayToArray(null, String.class));
    }

    @Test
    public void streamAndUrlTextJoinLinesWithoutSeparators() throws IOException {
        // Both "\n" and "\r\n" breaks are dropped and the lines are joined, so "a\nb\r\nc" gives
        // "abc".
        assertEquals("abc", AppUtils.readStreamToString(new ByteArrayInputStream("a\nb\r\nc".getBytes("UTF-8"))));

        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "first\nsecond\n".getBytes("UTF-8");
            // Only the path /text gets status 200; any other path gets 404 but the same body, so
            // the later call shows that the status, not a missing body, makes downloadText throw.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/text") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The body "first\nsecond\n" joins to "firstsecond"; the trailing newline adds
            // nothing.
            assertEquals("firstsecond", AppUtils.downloadText(base + "/text"));
            try {
                AppUtils.downloadText(base + "/missing");
                fail("an error status must throw");
            } catch (IOException expected) {
            }
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void hasLauncherActivityOnlyForPackagesWithOne() {
        // This activity has no MAIN/LAUNCHER filter, so its package is expected to count as having
        // no launcher activity.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.service", "com.example.service.Settings"));
        assertTrue(AppUtils.hasLauncherActivity(context, context.getPackageName()));
        assertFalse(AppUtils.hasLauncherActivity(context, "com.example.service"));
    }

    @Test
    public void foregroundPackageIsTheLastMovedToTheForegroundElseTheFirstRunningProcess() {
        ActivityManager.RunningAppProcessInfo first = new ActivityManager.RunningAppProcessInfo("com.example.front", 1, null);
        ActivityManager.RunningAppProcessInfo second = new ActivityManager.RunningAppProcessInfo("com.example.back", 2, null);
        // With no usage events recorded yet, the first running process in the list is reported.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(first, second));
        assertEquals("com.example.front", AppUtils.getForegroundPackage(context));

        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        // Events: mail moves to the foreground at now-2000, maps at now-1000, and mail moves to
        // the background at now-500. The latest move to the foreground is maps, so maps wins even
        // though mail's later background event is the newest event.
        usage.addEvent("com.example.mail", now - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("com.example.maps", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("com.example.mail", now - 500, UsageEvents.Event.MOVE_TO_BACKGROUND);
        assertEquals("com.example.maps", AppUtils.getForegroundPackage(context));
    }
}

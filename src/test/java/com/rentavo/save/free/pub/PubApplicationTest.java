/*
 * Integration tests that need a running Parse Server. Each test takes the current
 * ParseInstallation id and polls the server's installations endpoint with the master key until the
 * record appears with channels. The first test checks what starting the application registered:
 * the device type, a single "en" channel, and the zone offset in SimpleDateFormat "ZZZ" form. The
 * second overwrites channels and offset, runs onCreate again, saves, and checks that the
 * overwritten values are kept on both the server and the local object.
 */
package com.rentavo.save.free.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.parse.ParseInstallation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Scanner;

/** Needs the Parse Server of parse-server/server.sh (started by .ci/run). */
@RunWith(RobolectricTestRunner.class)
public class PubApplicationTest {

    /** Polls the server, with the master key, until it holds this installation. */
    private static JSONObject serverInstallation(String installationId) throws Exception {
        // The where parameter is the URL-encoded JSON object {"installationId": id}, the query
        // form the Parse REST API takes.
        String where = URLEncoder.encode(new JSONObject().put("installationId", installationId).toString(), "UTF-8");
        // Up to 100 tries 200 ms apart, about 20 seconds, before giving up with null.
        for (int i = 0; i < 100; i++) {
            HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/installations?where=" + where).openConnection();
            con.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
            con.setRequestProperty("X-Parse-Master-Key", "local-test-master-key");
            try (InputStream in = con.getInputStream()) {
                JSONArray results = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("results");
                // Waits until the record carries channels, not just until it exists.
                if (results.length() > 0 && results.getJSONObject(0).has("channels")) {
                    return results.getJSONObject(0);
                }
            }
            Thread.sleep(200);
        }
        return null;
    }

    @Test
    public void startRegistersInstallationWithLanguageChannelAndZoneOffset() throws Exception {
        JSONObject installation = serverInstallation(ParseInstallation.getCurrentInstallation().getInstallationId());

        assertNotNull("the server holds no installation of this app", installation);
        assertEquals("android", installation.getString("deviceType"));
        assertEquals("[\"en\"]", installation.getJSONArray("channels").toString());
        // Formats the current zone offset the same way, for example "+0200", to compare with the
        // stored string.
        assertEquals(new SimpleDateFormat("ZZZ").format(new Date()), installation.getString("GMT"));
    }

    @Test
    public void laterStartKeepsChannelsAndZoneOffset() throws Exception {
        ParseInstallation current = ParseInstallation.getCurrentInstallation();
        assertNotNull(serverInstallation(current.getInstallationId()));
        // These values differ from the first test's, so a restart that reset them would fail the
        // checks.
        current.put("GMT", "+0930");
        current.put("channels", Collections.singletonList("fr"));
        current.save();

        // Running onCreate again repeats the start-up work; the pause and the second save push the
        // resulting installation state to the server before it is read.
        RuntimeEnvironment.getApplication().onCreate();
        Thread.sleep(1000);
        current.save();

        JSONObject installation = serverInstallation(current.getInstallationId());
        assertEquals("+0930", installation.getString("GMT"));
        assertEquals("[\"fr\"]", installation.getJSONArray("channels").toString());
        // The local installation must keep "fr" too, not only the server copy.
        assertEquals(Arrays.asList("fr"), current.getList("channels"));
    }
}

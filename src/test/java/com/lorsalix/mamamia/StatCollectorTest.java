/*
 * Runs StatCollector against a local HTTP server started for each test on a free port. The
 * server's app settings are written into SettingsStore before AppConfig.init reads them. Each
 * accepted upload lands as one file in the server's stats folder, and the tests count these files
 * to tell a delivered batch from a refused one. tearDown stops the server and puts back the four
 * addresses captured when the test object was built.
 */
package com.lorsalix.mamamia;

import static org.junit.Assert.*;

import com.lorsalix.mamamia.sync.StatCollector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import standin.StandIn;

/** The statistics store: events kept in stat.db under the data folder, sent to the stand-in's stats endpoint. */
@RunWith(RobolectricTestRunner.class)
public class StatCollectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandIn server;
    private File store;

    @Before
    public void setUp() throws Exception {
        store = tmp.newFolder("store");
        server = StandIn.start(0, store, tmp.newFolder("files"));
        for (Map.Entry<String, String> e : server.appSettings().entrySet())
            SettingsStore.getInstance().setString(e.getKey(), e.getValue());
        AppConfig.init(AppMain.getInstance());
    }

    // AppConfig.init keeps the last addresses as defaults: hand the next tests the ones they had.
    private final String[] saved = { AppConfig.apiBase, AppConfig.cloudEndpoint, AppConfig.statsEndpoint, AppConfig.downloadHost };

    @After
    public void tearDown() {
        server.stop();
        AppConfig.apiBase = saved[0];
        AppConfig.cloudEndpoint = saved[1];
        AppConfig.statsEndpoint = saved[2];
        AppConfig.downloadHost = saved[3];
    }

    private File[] sent() {
        // listFiles gives null while the folder does not exist, which counts as nothing sent.
        File[] files = new File(store, "stats").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void eventsAreKeptAndMarkedSentOnlyWhenTheServerAccepts() throws Exception {
        StatCollector stats = AppMain.getInstance().getStatCollector();
        stats.track("App.Startup");
        stats.track("App.Startup.Time", 350);
        // The first track creates stat.db under AppConfig.dataDir.
        assertTrue(new File(AppConfig.dataDir + "stat.db").isFile());
        assertEquals(2, stats.getPendingCount());

        // A refusing server (404) and an unreachable one leave the events pending.
        String endpoint = AppConfig.statsEndpoint;
        AppConfig.statsEndpoint = server.baseUrl() + "/nothing-here";
        assertFalse(stats.uploadNow());
        // Port 1 on localhost refuses the connection, which covers the unreachable case.
        AppConfig.statsEndpoint = "http://127.0.0.1:1/stats";
        assertFalse(stats.uploadNow());
        assertEquals(2, stats.getPendingCount());
        assertEquals(0, sent().length);

        AppConfig.statsEndpoint = endpoint;
        // Back on the working endpoint, both events go out in one request body: one file, with the
        // events in the order they were tracked.
        assertTrue(stats.uploadNow());
        assertEquals(0, stats.getPendingCount());
        assertEquals(1, sent().length);
        String body = new String(Files.readAllBytes(sent()[0].toPath()), "UTF-8");
        JSONArray events = new JSONObject(body).getJSONArray("events");
        assertEquals(2, events.length());
        // Each event carries its name and its value as separate string fields.
        assertEquals("App.Startup.Time=350", events.getJSONObject(1).getString("name") + "=" + events.getJSONObject(1).getString("value"));

        // Nothing pending sends nothing; uploadPending waits its interval after an upload.
        assertTrue(stats.uploadNow());
        stats.record("Main.Open");
        stats.uploadPending();
        assertEquals(1, stats.getPendingCount());
        assertEquals(1, sent().length);
    }

    @Test
    public void pendingEventsOutliveShutdownAndNothingIsStoredAfterIt() {
        String path = AppConfig.dataDir + "stat.db";
        // A second instance opened later on the same path shows what this one kept in stat.db.
        StatCollector first = new StatCollector(path);
        first.start();
        first.track("A");
        first.addUsageTime("B", 10);
        first.shutdown();
        first.track("C");
        // After shutdown, C is not stored and this instance reports 0 pending.
        assertEquals(0, first.getPendingCount());

        StatCollector next = new StatCollector(path);
        // A and B were persisted across shutdown; C was not.
        assertEquals(2, next.getPendingCount());
        next.shutdown();
    }
}

/*
 * Stores usage events in a local SQLite table and uploads the unsent ones as JSON. db() opens the
 * database lazily while holding the object lock. After shutdown sets stopped, db() returns null,
 * so track, getPendingCount and uploadNow do nothing. Each listener added with register hears
 * every event after it is inserted. All the one-line counter methods end up in track(name, value).
 */
package com.lorsalix.mamamia.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's own usage statistics: every counter call stores one event (name, value, time) in the
 * SQLite file given to the constructor; uploadNow and uploadPending POST the unsent events as JSON
 * to AppConfig.statsEndpoint and mark them sent. Built before AppMain.onCreate, so the database
 * opens in start (or on first use), never in the constructor.
 */
public class StatCollector
{
    /** Sees every event the collector stores; the base class logs it. */
    public static class StatEvent
    {
        public void onEvent(String name, String value)
        {
            Logger.debug("MamaMia.Stat", name + (value == null ? "" : "=" + value));
        }
    }

    /**
     * 30000 ms is 30 seconds.
     */
    private static final long PENDING_INTERVAL = 30000;   // uploadPending sends at most this often

    private final String dbPath;
    private SQLiteDatabase db;
    /**
     * Once this is true, db() never reopens the database.
     */
    private boolean stopped = false;
    /**
     * Set at the start of every uploadNow, even a failed one, so the throttle counts attempts
     * rather than successes.
     */
    private long lastUpload = 0;
    private final List<StatEvent> listeners = new ArrayList<>();

    public StatCollector(String dbPath)
    {
        this.dbPath = dbPath;
    }

    private synchronized SQLiteDatabase db()
    {
        if (db == null && !stopped) {
            // Creates the parent folders so that opening a path in a missing folder still works.
            new File(dbPath).getAbsoluteFile().getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            // sent 0 marks an event as pending; uploadNow sets it to 1.
            db.execSQL("CREATE TABLE IF NOT EXISTS event (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT, time INTEGER, sent INTEGER DEFAULT 0)");
        }
        return db;
    }

    public void start()
    {
        db();
    }

    public synchronized void register(StatEvent event)
    {
        listeners.add(event);
    }

    public synchronized void shutdown()
    {
        stopped = true;
        if (db != null)
            db.close();
        db = null;
    }

    /** Stores one event; value may be null. */
    public synchronized void track(String name, String value)
    {
        try {
            SQLiteDatabase d = db();
            // The value is null after shutdown, so the event is dropped.
            if (d == null)
                return;
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("value", value);
            cv.put("time", System.currentTimeMillis());
            d.insert("event", null, cv);
            // Listeners run only after the insert succeeds and while the lock is held. An
            // exception from a listener ends up in the catch below.
            for (StatEvent l : listeners)
                l.onEvent(name, value);
        } catch (Exception e) {
            Logger.error("MamaMia.Exception", "StatTrackException");
        }
    }

    /**
     * The cast selects the String overload instead of the long one.
     */
    public void track(String name)                  { track(name, (String) null); }
    public void track(String name, long value)      { track(name, String.valueOf(value)); }
    public void record(String name)                 { track(name); }
    public void record(String name, long value)     { track(name, value); }
    public void addUsageTime(String name, long ms)  { track(name, ms); }
    // The counter under the other names its callers use.
    public void addEvent(String name)               { track(name); }
    public void logEvent(String name)               { track(name); }
    public void recordEvent(String name)            { track(name); }
    public void increment(String name)              { track(name); }
    public void collect(String name)                { track(name); }
    public void report(String name)                 { track(name); }

    public synchronized int getPendingCount()
    {
        SQLiteDatabase d = db();
        if (d == null)
            return 0;
        try (Cursor c = d.rawQuery("SELECT COUNT(*) FROM event WHERE sent = 0", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Sends the pending events, at most once per PENDING_INTERVAL. */
    public void uploadPending()
    {
        // lastUpload starts at 0, so the first call always uploads.
        if (System.currentTimeMillis() - lastUpload >= PENDING_INTERVAL)
            uploadNow();
    }

    /** Sends every unsent event now; returns whether nothing is left unsent. */
    public boolean uploadNow()
    {
        JSONArray events = new JSONArray();
        long maxId = -1;
        synchronized (this) {
            lastUpload = System.currentTimeMillis();
            SQLiteDatabase d = db();
            if (d == null)
                return false;
            // At most the 500 oldest pending events are sent per call, and any beyond that leave
            // the return value false.
            try (Cursor c = d.rawQuery("SELECT id, name, value, time FROM event WHERE sent = 0 ORDER BY id LIMIT 500", null)) {
                while (c.moveToNext()) {
                    JSONObject o = new JSONObject();
                    o.put("name", c.getString(1));
                    o.put("value", c.isNull(2) ? JSONObject.NULL : c.getString(2));
                    o.put("time", c.getLong(3));
                    events.put(o);
                    // Rows come in id order, so maxId ends as the highest id sent.
                    maxId = c.getLong(0);
                }
            } catch (Exception e) {
                return false;
            }
        }
        // When nothing is pending, the call succeeds at once.
        if (maxId == -1)
            return true;

        // The network call runs outside the lock, so track is not blocked while it runs.
        try {
            JSONObject body = new JSONObject();
            body.put("device", String.valueOf(AppConfig.loadDeviceUuid()));
            body.put("version", AppConfig.versionCode);
            body.put("channel", AppConfig.distributeChannel);
            body.put("events", events);
            if (!post(AppConfig.statsEndpoint, body.toString().getBytes("UTF-8"), "application/json"))
                return false;
        } catch (Exception e) {
            return false;
        }
        synchronized (this) {
            // If shutdown happens during the post, the rows stay unsent and go again in a later
            // upload.
            if (db == null)
                return false;
            // id <= maxId leaves events tracked during the post pending. For example, if ids 1 to
            // 500 were sent and id 501 arrived meanwhile, only 501 remains.
            db.execSQL("UPDATE event SET sent = 1 WHERE sent = 0 AND id <= ?", new Object[] { maxId });
        }
        return getPendingCount() == 0;
    }

    /** POSTs body to url; true on a 2xx reply. Shared with CrashReporter. */
    static boolean post(String url, byte[] body, String type)
    {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", type);
            // The body size is known ahead, so it streams with a fixed Content-Length.
            con.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
            // getResponseCode completes the request and reads the status line.
            int code = con.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path, including failures.
            if (con != null)
                con.disconnect();
        }
    }
}
